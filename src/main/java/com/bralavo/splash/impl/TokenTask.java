/*
 * Fetches the current token for the loader's slot as the task that SplashAdLoader.requestCampaign
 * hands to AdRequestor before it builds its request. execute creates the loader's shared
 * DatabaseHelper if needed, refreshes the TokenStore, reads the slot's token and files it in the
 * loader's tokenMap under this task's UUID, where the request later picks it up and removes it. If
 * anything throws, no entry is added and the request finds no token.
 */
package com.bralavo.splash.impl;

import android.content.Context;

import com.bralavo.core.request.BaseTask;
import com.bralavo.core.db.DatabaseHelper;
import com.bralavo.core.db.TokenStore;

import java.util.UUID;

final class TokenTask extends BaseTask {
    final SplashAdLoader owner;
    private UUID uuid;
    private Context context;

    public TokenTask(SplashAdLoader loader, UUID uuid, Context context) {
        this.owner = loader;
        this.uuid = uuid;
        this.context = context;
    }

    @Override
    public final void execute() {
        try {
            if (this.context != null) {
                if (this.owner.dbHelper == null) {
                    this.owner.dbHelper = DatabaseHelper.getInstance(this.context);
                }

                TokenStore store = TokenStore.of(this.owner.dbHelper);
                store.refresh();
                String token = store.getToken(this.owner.slotId);
                if (this.owner.tokenMap != null) {
                    // A null token is still stored, so the request then calls setToken with null.
                    this.owner.tokenMap.put(this.uuid, token);
                }
            }

        } catch (Exception e) {
        }

    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onFinish() {
    }
}
