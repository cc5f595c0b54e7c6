/*
 * Wraps a single mutable URI string in a public field.
 */
package app.playlist;

public class UriHolder {

    public String uri;

    public UriHolder(String uri) {
        this.uri = uri;
    }

}
