/*
 * States sent to stream listeners as network detection, preview and streaming progress or fail.
 */
package com.soltania.avlib;

public enum ActionStreamerState {

    ERROR_NETWORKS,

    ERROR_INTERNET_CONNECTION,

    STREAM_STARTED,

    STREAM_STOPPED,

    ERROR_SERVER,

    PREVIEW_STARTED,

    ERROR_CAMERA_PREVIEW,

    PROCESSING_NETWORKS,

    PREVIEW_PREPARING,
}
