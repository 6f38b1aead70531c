/*
 * Base for the read screens. A subclass supplies the read view, and this class wraps it in a
 * ReadPageLayout, opens a CardReader for the stored read mode, and turns reader callbacks into
 * panel changes. If the CardReader cannot be created, the error panel explains why and cardReader
 * stays null, so readCard and showWaitingView do nothing. An NFC tag arrives through foreground
 * dispatch, which is active between onResume and onPause, then goes through onNewIntent and
 * readCard to a ReadTask on the reader's executor. Notices are fetched at start, and the first
 * unread one slides in as a banner.
 */
package com.jalnovia.cm10085;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.idcard.NoticeSlideRunnable;
import app.idcard.ReadActionListener;
import app.idcard.ReadBaseView;
import app.idcard.ReadPageLayout;
import app.idcard.SettingsClickListener;
import app.ui.realname.NoticeView;
import app.ui.realname.RealNameAuthView;
import com.jalnovia.cm10085.bean.IdCard;
import com.renletro.reader.ReaderUtil;

import org.json.JSONObject;

import util.DrawableUtil;

/**
 * A read screen: the read page around the subclass's read view, the CardReader of the stored read
 * mode, and the notice banner. Results come back as CardListener calls on the main thread.
 */
public abstract class SMRZActivity extends Activity implements CardReader.CardListener {
    /**
     * readPage is set once in onCreate. Its readView is the view returned by createHelper.
     */
    ReadPageLayout readPage;
    CardReader cardReader;

    /**
     * This is called once, in onCreate, before the page becomes the content view.
     */
    public abstract ReadBaseView createHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readPage = new ReadPageLayout(this);
        readPage.setReadView(createHelper());
        setContentView(readPage);
        try {
            // Sdk stores the read mode as 0 for NFC, 1 for Bluetooth and 2 for OTG.
            cardReader = new CardReader(this, Sdk.getReadMode(), this);
        } catch (Exception e) {
            // The message depends on the exception type: NFC missing, NFC switched off, or any
            // other setup failure.
            showErrorView(e instanceof CardReader.NfcUnavailableException ? "手机不支持NFC功能"
                    : e instanceof CardReader.NfcDisabledException ? "手机NFC功能未开启\n请开启后再读取" : "读取设置错误");
            // Only the NFC-off case rewires the retry button to open settings. The other failures
            // keep the default button.
            if (e instanceof CardReader.NfcDisabledException) {
                TextView button = (TextView) readPage.readView.getErrorView().findViewById(ReadBaseView.retryButtonId);
                button.setText("去开启NFC");
                button.setOnClickListener(new SettingsClickListener(readPage.readView));
            }
        }
        // The fetch runs on another thread, so this callback can arrive after the screen is
        // closing. showNotice checks isFinishing for that case.
        Sdk.loadNotices(new Runnable() {
            @Override
            public void run() {
                showNotice();
            }
        });
    }

    /**
     * Slides in the first unread notice; tapping it opens it.
     */
    private void showNotice() {
        // The result is also null when no notices were loaded.
        JSONObject notice = Sdk.firstUnreadNotice();
        if (notice == null || isFinishing()) {
            return;
        }
        NoticeView banner = readPage.getHomeNoticeLayout();
        banner.setTitle(notice.optString("title"));
        banner.setOnClickListener(new ReadActionListener(readPage, notice));
        // The slide-in is posted to readPage's message queue instead of running within this call.
        readPage.post(new NoticeSlideRunnable(readPage));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cardReader != null && cardReader.nfcAdapter != null) {
            // The PendingIntent points back at this same class with SINGLE_TOP. A scanned tag is
            // therefore delivered to this instance's onNewIntent rather than starting a new
            // activity.
            PendingIntent intent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            // Null filters and tech lists let this activity receive every tag while it is in the
            // foreground.
            cardReader.nfcAdapter.enableForegroundDispatch(this, intent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cardReader != null && cardReader.nfcAdapter != null) {
            // Foreground dispatch may only stay enabled while the activity is resumed, so it is
            // turned off in onPause.
            cardReader.nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * A tag presented to the phone starts an NFC read.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            readCard(intent);
        }
    }

    @Override
    protected void onDestroy() {
        if (cardReader != null) {
            // shutdown lets already queued read tasks finish but makes the executor refuse new
            // ones.
            cardReader.executor.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Keeps the error view when the screen has no reader (NFC missing or off).
     */
    public void showWaitingView() {
        if (cardReader != null) {
            readPage.restartReading();
        }
    }

    /**
     * Starts a read on the CardReader's thread; the intent carries the NFC tag, and external
     * readers ignore it.
     */
    public void readCard(Intent intent) {
        if (cardReader == null) {
            return;
        }
        try {
            // prepare runs on the main thread before anything is queued. If it fails, its message
            // goes to the error panel and no task is submitted.
            cardReader.reader.prepare();
        } catch (Exception e) {
            onError(e.getMessage());
            return;
        }
        // The task gets the reader, the intent and the reader's current generation value.
        cardReader.executor.submit(new ReadTask(cardReader, intent, cardReader.generation));
    }

    /**
     * The orange gradient goes on readView's parent. That is the same view BluetoothReadView
     * reaches as its search panel's grandparent.
     */
    private void showErrorView(String message) {
        ReadBaseView readView = readPage.readView;
        readView.showError();
        ((TextView) readView.getErrorView().findViewById(ReadBaseView.errorViewId)).setText(message);
        DrawableUtil.setBackgroundCompat((View) readView.getParent(), DrawableUtil.createOrangeGradient());
    }

    /**
     * Shows the card; 提交验证 hands it to the calling app and closes the module.
     */
    @Override
    public void onCardRead(final IdCard card) {
        // A new view replaces the read page. The photo is decoded only when the card carries
        // avatar bytes.
        RealNameAuthView view = new RealNameAuthView(this);
        if (card.getAvatar() != null) {
            ((ImageView) view.findViewById(RealNameAuthView.photoId))
                    .setImageBitmap(BitmapFactory.decodeByteArray(card.getAvatar(), 0, card.getAvatar().length));
        }
        ((TextView) view.findViewById(RealNameAuthView.idNumberId)).setText(card.getCardNo());
        ((TextView) view.findViewById(RealNameAuthView.nameId)).setText(card.getName());
        ((TextView) view.findViewById(RealNameAuthView.genderId)).setText(card.getSex());
        ((TextView) view.findViewById(RealNameAuthView.ethnicId)).setText(card.getEthnicity());
        ((TextView) view.findViewById(RealNameAuthView.birthdayId)).setText(card.getBirth());
        ((TextView) view.findViewById(RealNameAuthView.addressId)).setText(card.getAddress());
        ((TextView) view.findViewById(RealNameAuthView.issuerId)).setText(card.getAuthority());
        ((TextView) view.findViewById(RealNameAuthView.validityId)).setText(card.getPeriod());
        ((TextView) view.findViewById(RealNameAuthView.dnCodeId)).setText(card.getDn());
        view.findViewById(RealNameAuthView.submitButtonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set on the entry activity the calling app launched, so the card
                // reaches the caller when that activity finishes. notifyClosed then finishes the
                // entry activity and clears Sdk.running.
                SMRZInitActivity.instance.setResult(RESULT_OK, new Intent().putExtra("idCard", card));
                finish();
                Sdk.notifyClosed();
            }
        });
        setContentView(view);
    }

    @Override
    public void onError(String error) {
        showErrorView(error);
    }

    /**
     * A code from 0 is the read progress in percent; a negative one is an error code.
     */
    @Override
    public void onErrorCode(int errorCode) {
        // For example, 40 shows the progress panel at 40, and 0 shows it at 0. Any negative code
        // is looked up in ReaderUtil.errorMessages and shown on the error panel instead.
        if (errorCode < 0) {
            showErrorView((String) ReaderUtil.errorMessages.get(errorCode));
            return;
        }
        ReadBaseView readView = readPage.readView;
        // Only the three base panels are toggled here. The progress panel is made visible before
        // the value is set.
        readView.getWaitingView().setVisibility(View.GONE);
        readView.getErrorView().setVisibility(View.GONE);
        readView.getProgressView().setVisibility(View.VISIBLE);
        readPage.setProgress(errorCode);
    }
}
