/*
 * Stand-in for the Amazon Lex interaction kit, written for this project: names the bot to talk to.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.config;

public class InteractionConfig {

    private final String botName;
    private final String botAlias;
    private final String userId;

    public InteractionConfig(String botName, String botAlias, String userId) {
        this.botName = botName;
        this.botAlias = botAlias;
        this.userId = userId;
    }

    public String getBotName() {
        return botName;
    }

    public String getBotAlias() {
        return botAlias;
    }

    public String getUserId() {
        return userId;
    }
}
