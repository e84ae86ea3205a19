/*
 * Binds wallet rows from a Cursor to the wallet_item layout, showing title, artist, a track-length
 * or track-count line, a thumbnail and a download-state control with its buttons. newView inflates
 * a row and resolves the cursor's column indexes once into a ViewHolder tag; bindView then reads
 * the current row through those cached indexes. Download progress for one item is pushed in from
 * outside with setInProgressWalletItemProgress, and one click listener is attached to the state
 * and buy buttons, tagged with the cursor position so the listener can find the row.
 */
package com.quaravex.android.app.music.adapters.list;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.selnozo.shutterbug.FetchableImageView;
import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.database.tables.DownloadedState;
import com.quaravex.android.app.music.models.view.AlbumViewModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.utils.UIUtils;
import com.quaravex.android.app.music.utils.log.Logger;
import com.quaravex.android.app.music.utils.string.StringUtil;
import com.quaravex.android.app.music.utils.uri.URLBuilder;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

import java.io.File;
import java.lang.ref.WeakReference;

public class WalletCursorAdapter extends CursorAdapter {

    /**
     * Held weakly so the adapter does not keep the listener reachable; once it is collected,
     * bindView stops attaching click handlers.
     */
    private WeakReference<View.OnClickListener> listener;
    /**
     * Only one item's progress is tracked; other rows in the IN_PROGRESS state are drawn with an
     * indeterminate bar.
     */
    private long inProgressItemId;
    private int inProgressItemProgress;

    public WalletCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    /**
     * Only stores the values; they appear on screen the next time bindView runs for that row.
     */
    public void setInProgressWalletItemProgress(long inProgressItemId, int inProgressItemProgress) {
        this.inProgressItemId = inProgressItemId;
        this.inProgressItemProgress = inProgressItemProgress;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Views without a ViewHolder tag are skipped silently, leaving them unbound.
        if (view == null || !(view.getTag() instanceof ViewHolder)) return;

        ViewHolder holder = (ViewHolder) view.getTag();

        holder.title.setText(cursor.getString(holder.titleColumnIndex));
        holder.artist.setText(cursor.getString(holder.artistColumnIndex));
        String type = cursor.getString(holder.typeColumnIndex);
        String duration = null;
        // The type string is matched against SingleType names: tracks show minutes and seconds
        // from the duration column, albums and audio books show a track count, and any other type
        // leaves duration null so the line is hidden.
        if (SingleType.TRACK.equalsName(type)) {
            duration = TrackViewModel.toMinuteSecondDisplay(cursor.getLong(holder.durationColumnIndex));
        } else if (SingleType.ALBUM.equalsName(type)) {
            duration = AlbumViewModel.toNumberOfTracksDisplay(context, cursor.getInt(holder.numberOfTracksColumnIndex),
                    SingleType.resolveFromValue(cursor.getString(holder.typeColumnIndex)));
        } else if (SingleType.AUDIO_BOOK.equalsName(type)) {
            duration = AlbumViewModel.toNumberOfTracksDisplay(context, cursor.getInt(holder.numberOfTracksColumnIndex),
                    SingleType.resolveFromValue(cursor.getString(holder.typeColumnIndex)));
        }
        if (duration != null) {
            holder.duration.setText(duration);
            holder.duration.setVisibility(View.VISIBLE);
        } else {
            // Text is cleared as well as hidden so a recycled row cannot keep the previous item's
            // duration.
            holder.duration.setText("");
            holder.duration.setVisibility(View.GONE);
        }

        final String thumbnailImageUrl = URLBuilder.ensureHttpScheme(
                cursor.getString(holder.thumbnailUrlColumnIndex));

        // The remote thumbnail is loaded only when WRITE_EXTERNAL_STORAGE is granted and the URL
        // is non-empty; otherwise the placeholder drawable is shown directly.
        if (ContextCompat.checkSelfPermission(MmmsApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && thumbnailImageUrl != null && thumbnailImageUrl.length() > 0)
            holder.image.setImage(thumbnailImageUrl, context.getResources().getDrawable(R.drawable.placeholder_image), 100, 100);
        else
            holder.image.setImageResource(R.drawable.placeholder_image);

        // Tags and listeners are set on every bind because rows are recycled; if no listener is
        // available, the buttons keep whatever a previous bind gave them.
        if (listener != null && listener.get() != null) {
            holder.stateIcon.setTag(cursor.getPosition());
            holder.stateIcon.setOnClickListener(listener.get());
            holder.preBuy.setTag(cursor.getPosition());
            holder.preBuy.setOnClickListener(listener.get());
        }

        // Every control is reset to its default visibility first, so each state case below only
        // changes what differs and no state leaks from a recycled row.
        DownloadedState state = DownloadedState.resolveFromValue(cursor.getString(holder.stateColumnIndex));
        holder.stateIcon.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.INVISIBLE);
        holder.preBuy.setVisibility(View.GONE);
        holder.notAvailable.setVisibility(View.GONE);
        holder.functionsCard.setVisibility(View.VISIBLE);
        switch (state) {
            case IN_PROGRESS:
                holder.progress.setVisibility(View.VISIBLE);
                // Only the row whose _id matches the tracked item gets a real percentage; the
                // value is capped at 99, so a reported 100 shows as 99% until the state changes to
                // DONE, and the cap is written back to the field.
                if (cursor.getLong(holder.idColumnIndex) == this.inProgressItemId) {
                    holder.progress.setIndeterminate(false);
                    if (this.inProgressItemProgress > 99)
                        this.inProgressItemProgress = 99;
                    holder.progress.setProgress(this.inProgressItemProgress);
                    holder.stateIcon.setText(this.inProgressItemProgress + "%");
                } else {
                    holder.progress.setProgress(0);
                    holder.progress.setIndeterminate(true);
                    holder.stateIcon.setText("0%");
                }
                UIUtils.setBackgroundResourceWithPreservedPadding(holder.stateIcon, R.drawable.download_in_progress);
                break;
            // DONE shows a play button only when the local file path is non-empty and the file
            // exists; if not, the missing break lets control fall through to NEW, so the row
            // offers download or buy again.
            case DONE:
                String uriString = cursor.getString(holder.localFileUriColumnIndex);
                if (!StringUtil.isNullOrEmpty(uriString) && new File(uriString).exists()) {
                    UIUtils.setBackgroundResourceWithPreservedPadding(holder.stateIcon, R.drawable.wallet_play_button);
                    holder.stateIcon.setText("");
                    break;
                }
            case NEW:
                updateActionButtons(holder, cursor);
                break;
            case PAUSED:
                UIUtils.setBackgroundResourceWithPreservedPadding(holder.stateIcon, R.drawable.download_paused);
                // Paused and failed rows label the button with the remaining licence count
                // followed by "x", such as "3x".
                holder.stateIcon.setText(cursor.getString(holder.remainingLicensesColumnIndex) + "x");
                break;
            case FAILED:
                UIUtils.setBackgroundResourceWithPreservedPadding(holder.stateIcon, R.drawable.download_abort);
                holder.stateIcon.setText(cursor.getString(holder.remainingLicensesColumnIndex) + "x");
                break;
            // An unhandled state is only logged; the row keeps the defaults set above.
            default:
                Logger.error(R.string.walletCursorAdapter_downloadedStateNotImplemented, state);
        }
    }

    /**
     * With licences left the button shows a download icon and the count, such as "2x"; with none,
     * the row shows a buy button if a price string exists, or a not-available label with the
     * function card hidden if both are missing. Zero or negative counts both take the no-licence
     * branch.
     */
    private void updateActionButtons(ViewHolder holder, Cursor cursor) {
        final int remainingLicenses = cursor.getInt(holder.remainingLicensesColumnIndex);
        final String priceString = cursor.getString(holder.priceStringColumnIndex);
        final boolean isNotPurchasable = remainingLicenses == 0 && priceString == null;

        holder.functionsCard.setVisibility(View.VISIBLE);

        if (remainingLicenses > 0) {
            UIUtils.setBackgroundResourceWithPreservedPadding(holder.stateIcon, R.drawable.download_button);
            holder.stateIcon.setText(remainingLicenses + "x");
            holder.preBuy.setText("");
            holder.notAvailable.setVisibility(View.GONE);
        } else {
            // Hidden here only; bindView makes the state button visible again on the next bind.
            holder.stateIcon.setVisibility(View.GONE);
            if (isNotPurchasable) {
                holder.notAvailable.setVisibility(View.VISIBLE);
                holder.functionsCard.setVisibility(View.GONE);
            }
            else {
                holder.notAvailable.setVisibility(View.GONE);
                holder.preBuy.setVisibility(View.VISIBLE);
                holder.preBuy.setText(R.string.buy);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View retView = LayoutInflater.from(context).inflate(
                R.layout.wallet_item, null, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (CustomFontTextView) retView.findViewById(R.id.title);
        holder.artist = (CustomFontTextView) retView.findViewById(R.id.artist);
        holder.duration = (CustomFontTextView) retView.findViewById(R.id.duration);
        holder.progress = (ProgressBar) retView.findViewById(R.id.progress);
        holder.image = (FetchableImageView) retView.findViewById(R.id.image);
        holder.stateIcon = (CustomFontButton) retView.findViewById(R.id.stateIcon);
        holder.preBuy = (CustomFontButton) retView.findViewById(R.id.preBuy);
        holder.notAvailable = (CustomFontTextView) retView.findViewById(R.id.notAvailable);
        holder.functionsCard = (CardView) retView.findViewById(R.id.walletItemFunctionsCard);
        // getColumnIndexOrThrow throws if a column is missing, so the cursor must contain all
        // these columns; the cached indexes assume every cursor later bound to this row has the
        // same column order.
        holder.idColumnIndex = cursor.getColumnIndexOrThrow("_id");
        holder.typeColumnIndex = cursor.getColumnIndexOrThrow("type");
        holder.titleColumnIndex = cursor.getColumnIndexOrThrow("title");
        holder.artistColumnIndex = cursor.getColumnIndexOrThrow("artist");
        holder.durationColumnIndex = cursor.getColumnIndexOrThrow("duration");
        holder.numberOfTracksColumnIndex = cursor.getColumnIndexOrThrow("numberOfTracks");
        holder.thumbnailUrlColumnIndex = cursor.getColumnIndexOrThrow("thumbnailUrl");
        holder.remainingLicensesColumnIndex = cursor.getColumnIndexOrThrow("remainingLicenses");
        holder.stateColumnIndex = cursor.getColumnIndexOrThrow("state");
        holder.localFileUriColumnIndex = cursor.getColumnIndexOrThrow("localfileUri");
        holder.priceStringColumnIndex = cursor.getColumnIndexOrThrow("priceString");
        retView.setTag(holder);
        return retView;
    }

    /**
     * Caches both the row's views and the column indexes, so bindView needs no lookups per bind.
     */
    private static class ViewHolder {
        private CustomFontTextView title;
        private CustomFontTextView artist;
        private CustomFontTextView duration;
        private ProgressBar progress;
        private FetchableImageView image;
        private CustomFontButton stateIcon;
        private CustomFontButton preBuy;
        private CustomFontTextView notAvailable;
        private CardView functionsCard;
        private int idColumnIndex;
        private int typeColumnIndex;
        private int titleColumnIndex;
        private int artistColumnIndex;
        private int durationColumnIndex;
        private int numberOfTracksColumnIndex;
        private int thumbnailUrlColumnIndex;
        private int remainingLicensesColumnIndex;
        private int stateColumnIndex;
        private int localFileUriColumnIndex;
        private int priceStringColumnIndex;
    }
}
