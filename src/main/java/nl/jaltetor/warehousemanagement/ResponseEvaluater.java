/*
 * Parses a server reply that should be a JSON object and keeps its error, warning, status and
 * message fields as strings for callers to test and show. The constructor stores the reply and at
 * once runs ProcessResponse, so the query methods read fields that are already filled, and fields
 * absent from the reply stay null. A JSON null read through getString arrives as the text null,
 * which is why the checks treat null, "null" and an empty string alike.
 */
package nl.jaltetor.warehousemanagement;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseEvaluater
{

	private Activity _activity;
	private String _response;
	private String _error;
	private String _warning;
	private String _status;
	private String _message;

	public ResponseEvaluater(Activity activity, String jsonResponse)
	{
		try {
			_response = jsonResponse;
			_activity = activity;
			_error = null;
			_warning = null;
			_status = null;
			ProcessResponse();
		}
		catch (Exception ex) {
			ErrorLogger.getInstance().LogException(_activity, ex);
		}
	}

	/**
	 * Success depends on the error field being the literal text null, not on it being absent. A
	 * reply without an error key leaves _error null and counts as failed, and the status must also
	 * equal ok, ignoring case.
	 */
	public Boolean IsResponseSuccesfull() {
		if (_error != null) {
			if (_error.equalsIgnoreCase("null")) {
				if (_status.equalsIgnoreCase("ok")) {
					return true;
				}
			}
		}
		return false;
	}

	private void ProcessResponse() {
		try {
			if (_response != null) {
				try {
					_response = new String(_response.getBytes("UTF-8"), "UTF-8");
					// Only replies that start with a brace are parsed. Anything else is logged and
					// toasted, which leaves every field null, so IsResponseSuccesfull returns
					// false.
					if (_response.startsWith("{")) {
						JSONObject jobj = new JSONObject(_response);
						if (jobj.has("error")) {
							_error = jobj.getString("error");
						}
						if (jobj.has("warning")) {
							_warning = jobj.getString("warning");
						}
						if (jobj.has("status")) {
							_status = jobj.getString("status");
						}
						if (jobj.has("message")) {
							_message = jobj.getString("message");
						}
					}
					else {
						ErrorLogger.getInstance().LogMessage(_activity, "ResponseEvaluater - ProcessResponse - Invalid JSON response " + _response);
						Toast.makeText(_activity, _activity.getString(R.string.invalidserverresponse), Toast.LENGTH_LONG).show();
					}
				}
				catch (JSONException e) {
					ErrorLogger.getInstance().LogException(_activity, e);
					// Storing the parse error as _error makes the reply count as failed and lets
					// HasErrorMessage report it.
					_error = e.toString();
				}
			}
			else {
				// A missing reply gets fixed failure values, so callers see an error and a nok
				// status.
				_error = "Invalid response";
				_warning = "Invalid response";
				_status = "nok";
				ErrorLogger.getInstance().LogMessage(_activity, "ResponseEvaluater - ProcessResponse - Invalid JSON response = null");
			}
		}
		catch (Exception ex) {
			ErrorLogger.getInstance().LogException(_activity, ex);
		}
	}

	/**
	 * Returns the status only when a warning field was present and the status is neither absent,
	 * empty nor the text null; otherwise it returns an empty string.
	 */
	public String getStatus() {
		if (_warning == null)
			return "";
		else if (_status == null)
			return "";
		else if (_status.equalsIgnoreCase("null") || _status.equalsIgnoreCase(""))
			return "";
		else
			return _status;
	}

	public boolean HasErrorOrWarningMessage() {
		if (_error != null) {
			if (!_error.equalsIgnoreCase("null")) {
				if (!_error.equalsIgnoreCase("")) {
					return true;
				}
			}
		}
		if (_warning != null) {
			if (!_warning.equalsIgnoreCase("null")) {
				if (!_warning.equalsIgnoreCase("")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean HasWarningMessage() {
		if (_warning != null) {
			if (!_warning.equalsIgnoreCase("null")) {
				if (!_warning.equalsIgnoreCase("")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean HasUserMessage() {
		if (_message != null) {
			if (!_message.equalsIgnoreCase("null")) {
				if (!_message.equalsIgnoreCase("")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean HasErrorMessage() {
		if (_error != null) {
			if (!_error.equalsIgnoreCase("null")) {
				if (!_error.equalsIgnoreCase("")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each non-empty field gets its own toast, in the order error, warning, user message, so up to
	 * three toasts may show.
	 */
	public void DisplayMessage() {
		if (_error != null) {
			if (!_error.equalsIgnoreCase("null")) {
				if (!_error.equalsIgnoreCase("")) {
					DisplayErrorMessage();
				}
			}
		}
		if (_warning != null) {
			if (!_warning.equalsIgnoreCase("null")) {
				if (!_warning.equalsIgnoreCase("")) {
					DisplayWarningMessage();
				}
			}
		}
		if (_message != null) {
			if (!_message.equalsIgnoreCase("null")) {
				if (!_message.equalsIgnoreCase("")) {
					DisplayUserMessage();
				}
			}
		}
	}

	public void DisplayErrorMessage() {
		Toast.makeText(_activity, _activity.getString(R.string.error) + ": " + _error, Toast.LENGTH_LONG).show();
	}

	public void DisplayWarningMessage() {
		Toast.makeText(_activity, _warning, Toast.LENGTH_LONG).show();
	}

	public void DisplayUserMessage() {
		Toast.makeText(_activity, _message, Toast.LENGTH_LONG).show();
	}

	public String GetResponse() {
		return _response;
	}

	public String getWarning() {
		return _warning;
	}

	public String getError() {
		return _error;
	}

	public String getResponse() {
		return _response;
	}

	/**
	 * Parts are joined without separators: for example, warning w, error e and reply r give
	 * "Warning: wError: er".
	 */
	public String getStatusMessage() {
		String retval = "";
		if (HasWarningMessage()) {
			retval = retval.concat("Warning: " + getWarning());
		}
		if (HasErrorMessage()) {
			retval = retval.concat("Error: " + getError());
		}
		if (_response != null) {
			retval = retval.concat("" + getResponse());
		}
		return retval;
	}
}
