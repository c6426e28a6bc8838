/*
 * Contract for a holder whose text content can be set and read back as a plain string.
 */
package hamburg.appbase.layover.views2;

public interface TextContentHolder {
    void setTextContent(String textContent);
    String getTextContent();
}
