package unnamed;

/**
 * Receives a RecordHeader through onEvent, and each implementor decides how to react to it.
 */
public interface MessageListener {
   void onEvent(RecordHeader header);
}
