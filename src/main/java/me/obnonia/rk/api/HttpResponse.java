/*
 * Gson envelope for backend replies, holding a status code, a message, a generic content payload
 * and error metadata.
 */
package me.obnonia.rk.api;

import com.google.gson.annotations.SerializedName;

import me.obnonia.rk.bean.oldbeans.ErrorBean;

public class HttpResponse<T> {
    @SerializedName("code")
    public String code;
    @SerializedName("message")
    public String message;
    @SerializedName("content")
    public T content;
    @SerializedName("metadata")
    public ErrorBean metadata;

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }

    /**
     * Marked transient, so Gson neither reads nor writes it; RequestTokenCall fills it with the
     * bearer token the request was sent with.
     */
    public transient String requestToken;
}
