/*
 * Immutable identifiers of one recorded chunk. ServerApi copies these fields into its JSON bodies
 * and uses developer in its host names; only setUploadComplete sends isFinal, and only
 * confirmPendingUpload sends encoder.
 */
package com.zenravex.core;

/** Identifies one recorded chunk in the requests that report and upload it. */
public final class RecordingSession {
    public final String developer, project, session, device, video, encoder;
    /** True for the last chunk of the session. */
    public final boolean isFinal;

    public RecordingSession(String developer, String project, String session, String device, String video, boolean isFinal, String encoder) {
        this.developer = developer;
        this.project = project;
        this.session = session;
        this.device = device;
        this.video = video;
        this.isFinal = isFinal;
        this.encoder = encoder;
    }
}
