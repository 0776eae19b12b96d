/*
 * Points a MediaMetadataRetriever at the asset and hands it to TrackInfoTask's readMetadata,
 * turning any runtime failure into an empty StreamInfo.
 */
package com.elnonex.monkey.androapp2020;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track from its file descriptor, which the task closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes, since an asset descriptor
            // can be a slice of a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed either way.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
