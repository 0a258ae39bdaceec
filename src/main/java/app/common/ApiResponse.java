/*
 * Mutable holder for one response body string, set through setBody or directly.
 */
package app.common;

public class ApiResponse {

    public String body;

    public ApiResponse() {}

    public void setBody(String body) {
        this.body = body;
    }
}
