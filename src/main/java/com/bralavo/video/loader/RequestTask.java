/*
 * Background task that AdRequestor runs before each campaign request. It reads the placement's
 * token from TokenStore and stores it in the loader's uuidTokens map under the request's UUID,
 * where the loader's SUCCESS handler takes and removes it.
 */
package com.bralavo.video.loader;

import android.content.Context;

import com.bralavo.core.db.DatabaseHelper;
import com.bralavo.core.db.TokenStore;
import com.bralavo.core.request.BaseTask;

import java.util.UUID;

final class RequestTask
extends BaseTask {
    final VideoAdLoader loader;
    private UUID uuid;
    private Context context;

    public RequestTask(VideoAdLoader loader, UUID uuid, Context context) {
        this.loader = loader;

        this.uuid = uuid;
        this.context = context;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void execute() {
        try {
            if (context != null) {
                // The DatabaseHelper is fetched on first use and shared with later tasks of the
                // same loader.
                if (loader.storage == null) {
                    loader.storage = DatabaseHelper.getInstance(context);
                }

                TokenStore tokenStore = TokenStore.of(loader.storage);
                // refresh() is called before getToken so the lookup uses the refreshed store.
                tokenStore.refresh();
                String token = tokenStore.getToken(loader.placementId);

                if (loader.uuidTokens != null) {
                    loader.uuidTokens.put(uuid, token);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onFinish() {
    }
}
