/*
 * Stand-in for the Amazon Lex interaction kit, written for this project: keeps the settings of an
 * InteractiveVoiceView; the voice service itself cannot be reached here.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.ui;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.lex.interactionkit.config.InteractionConfig;

public class InteractiveVoiceViewAdapter {

    private AWSCredentialsProvider credentialsProvider;
    private InteractionConfig interactionConfig;
    private String awsRegion;

    public void setCredentialProvider(AWSCredentialsProvider provider) {
        this.credentialsProvider = provider;
    }

    public void setInteractionConfig(InteractionConfig config) {
        this.interactionConfig = config;
    }

    public void setAwsRegion(String region) {
        this.awsRegion = region;
    }
}
