package nl.jaltetor.warehousemanagement;

/**
 * Receives the answer of a WmsApi post on the main thread: (null, body) on success, (exception, null) on failure.
 */
public interface IActionCompleted {
    void onActionCompleted(Exception exception, String result);
}
