package com.pelvilio.phone;

import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

/// A Quick Settings tile: every press sends the clipboard to your
/// assistants, from any app, without opening ours.
///
/// The tile cannot read the clipboard itself, so a press opens a small
/// activity that takes focus for an instant, sends, and closes.
public final class ClipTileService extends TileService {

    /**
     * This runs each time the tile becomes visible, so the state always reflects the current link
     * and clipboard setting.
     */
    @Override public void onStartListening() {
        Tile tile = getQsTile();
        if (tile == null) return;
        boolean ready = Store.linked(this) && Store.wanted(this, "clipboard");
        tile.setState(ready ? Tile.STATE_INACTIVE : Tile.STATE_UNAVAILABLE);
        tile.setLabel("Send clipboard");
        // Tile subtitles exist from API 29.
        if (Build.VERSION.SDK_INT >= 29)
            tile.setSubtitle(ready ? "To your assistants" : "Clipboard is off");
        tile.updateTile();
    }

    @Override public void onClick() {
        // This is rechecked on click, because the settings may have changed since the tile was
        // drawn.
        if (!Store.linked(this) || !Store.wanted(this, "clipboard")) {
            Toast.makeText(this, "Turn on Clipboard in Augmentation AI first.",
                Toast.LENGTH_SHORT).show();
            return;
        }
        // NEW_TASK is needed because the activity is started from a service context.
        Intent open = new Intent(this, ClipFloatingActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // From API 34 only the PendingIntent form is accepted. It must be immutable.
        if (Build.VERSION.SDK_INT >= 34) {
            PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            startActivityAndCollapse(pi);
        } else {
            startCollapsed(open);
        }
    }

    /**
     * This overload taking an Intent is the one used below API 34.
     */
    @SuppressWarnings("deprecation")
    private void startCollapsed(Intent open) {
        startActivityAndCollapse(open);
    }

    /// Ask the owner to add the tile where the OS allows asking; on older
    /// systems, say how to add it by hand.
    static void offerTile(Context ctx) {
        // requestAddTileService exists only from API 33.
        if (Build.VERSION.SDK_INT < 33) {
            Toast.makeText(ctx, "Add the \"Send clipboard\" tile from your Quick Settings edit screen.",
                Toast.LENGTH_LONG).show();
            return;
        }
        try {
            StatusBarManager sbm = ctx.getSystemService(StatusBarManager.class);
            if (sbm == null) return;
            sbm.requestAddTileService(new ComponentName(ctx, ClipTileService.class),
                "Send clipboard", Icon.createWithResource(ctx, R.drawable.ic_notify),
                ctx.getMainExecutor(), r -> { /* no follow-up on the result */ });
        } catch (RuntimeException e) {
            // The request failing must not take the app down with it.
        }
    }
}
