/*
 * Stand-in for the Amazon Lex interaction kit, written for this project: a bot's answer. The voice
 * service cannot be reached here, so none is ever made.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit;

public class Response {

    private final String contentType;
    private final String textResponse;
    private final String inputTranscript;

    public Response(String contentType, String textResponse, String inputTranscript) {
        this.contentType = contentType;
        this.textResponse = textResponse;
        this.inputTranscript = inputTranscript;
    }

    public String getContentType() {
        return contentType;
    }

    public String getTextResponse() {
        return textResponse;
    }

    public String getInputTranscript() {
        return inputTranscript;
    }
}
