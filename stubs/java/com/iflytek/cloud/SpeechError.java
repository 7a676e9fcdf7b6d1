// Stand-in for iflytek speech (a service, not served): an error reported to a listener.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public SpeechError(String description) {
        super(description);
    }
}
