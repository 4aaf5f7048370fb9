/*
 * Draws one notification as a card with the app name, post time, message history, a reply box,
 * Wear action buttons and two overflow menus. A constructor inflates the layout and wires up every
 * listener through initViews. bind then loads a NotificationInfo into the shared
 * NotificationHolder, refreshes its handler, picks an image, and redraws colours, text and
 * actions. Replies, opened intents, blocks and dismissals are reported through NotiflyListener.
 * The holder's handler and the coloring fields are read both here and by Indicator's adapter.
 * release should be the last call made on a card, since it detaches all listeners and recycles the
 * image.
 */
package com.cydera.notifly.view;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cydera.notifly.R;
import com.cydera.notifly.apps.AppRegistry;
import com.cydera.notifly.cache.BitmapCache;
import com.cydera.notifly.model.NotificationInfo;
import com.cydera.notifly.service.NotificationService;
import com.cydera.notifly.settings.BasePreferences;
import com.cydera.notifly.util.BitmapUtils;
import com.cydera.notifly.util.Clipboard;
import com.cydera.notifly.util.LetterBitmaps;
import com.cydera.notifly.util.NotificationExtractor;
import com.cydera.notifly.util.TextFormatter;
import com.cydera.notifly.util.TimeFormat;
import com.cydera.ui.Image;
import com.cydera.ui.Input;
import com.cydera.ui.Text;
import com.cydera.ui.icon.AppIcon;
import com.cydera.ui.RippleDrawables;
import com.cydera.ui.UiThread;
import com.cydera.ui.BackgroundUtil;
import com.cydera.ui.ColorResources;
import com.cydera.ui.util.HtmlText;
import com.cydera.ui.widget.OverflowMenu;

import java.util.Iterator;

/**
 * All text and action views are looked up once in initViews and reused across each bind, so one
 * card can be re-bound to newer versions of a notification.
 */
public class Notifly extends FrameLayout {

    private LinearLayout layout;
    private Image icon;
    private Image expand;
    private Text name;
    private Text time;
    private Text text;
    private Text subtext;
    private Input input;
    private Image send;
    private RelativeLayout reply;
    private LinearLayout actions;
    private Image open;
    private Image more;

    private OverflowMenu overflowMenu;
    private OverflowMenu overflowMenuBlock;
    /**
     * Created once in initViews and never replaced; bind only swaps the notification inside it, so
     * the handler's message history carries over between binds.
     */
    private AppRegistry.NotificationHolder bundle;
    /**
     * Shown as the card's thumbnail by Indicator through getImage, and recycled in release.
     */
    private Bitmap image;
    private BitmapCache imageCache;

    private AppIcon coloring;
    private AppIcon coloringBadge;

    private NotiflyListener listener;

    /**
     * Without attributes the card inflates the matched layout, while all constructors that take
     * attributes inflate the wrapped one.
     */
    public Notifly(Context context) {
        super(context, null);
        initViews(false);
    }

    public Notifly(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initViews(true);
    }

    public Notifly(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Notifly(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(true);
    }

    /**
     * A null notification is ignored. Without an app in the holder, only the notification is
     * stored and nothing is redrawn.
     */
    public Notifly bind(NotificationInfo notification) {
        if (notification != null) {
            bundle.setNotification(notification);

            if (bundle.getApp() != null) {
                updateColors();
                name.setText(bundle.getApp().getInfo().getLabel(getContext()));
                // The handler is refreshed before its icon, title and messages are read below, so
                // the card shows the state of the new notification.
                bundle.getHandler().update(getContext(), bundle.getNotification());

                if (bundle.getHandler().getIcon() != null) {
                    image = bundle.getHandler().getIcon();
                    // The icon is cached under the notification's identifier, so a later bind that
                    // has no handler icon can reuse it.
                    imageCache.put(bundle.getNotification().getIdentifier(), image);
                }

                // Fall back to the cached image, a letter image of the title or the default image
                if (image == null) {
                    if (imageCache.contains(bundle.getNotification().getIdentifier())) {
                        image = imageCache.get(bundle.getNotification().getIdentifier());
                    } else {
                        if (bundle.getNotification().getTitle() != null) {
                            // Builds a 256-pixel letter image from the title when neither the
                            // handler nor the cache has an image for this notification.
                            image = LetterBitmaps.create(256,
                                    bundle.getNotification().getTitle().toString());
                        } else {
                            image = BitmapFactory.decodeResource(getResources(),
                                    R.mipmap.img_messenger_white_512px);
                        }
                    }
                }

                icon.setImageBitmap(BitmapUtils
                        .decode(bundle.getNotification().getAppIcon()));
                time.setText(TimeFormat.format(getContext(),
                        bundle.getNotification().getPostTime()));

                // The reply row appears only when the holder has a reply action to send through.
                reply.setVisibility(bundle.getAction() != null ? VISIBLE : GONE);

                updateText();
                updateActions();

                // Auto-reply applies only to a consumed notification whose handler can reply, and
                // only while the global auto setting is on. The onReply call is deferred through
                // UiThread.post, not made during bind.
                if (notification.isConsumed()) {
                    if (getBundle().getHandler().canReply()) {
                        BasePreferences.GlobalSettings settings = new BasePreferences.GlobalSettings(getContext());

                        if (settings.isAuto()) {
                            UiThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onReply(Notifly.this);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }

        return this;
    }

    public Notifly setListener(NotiflyListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Rebuilds the app colour and badge colour from the app's behaviour settings, then tints every
     * control. It assumes bundle.getApp() is non-null, which bind checks before calling it.
     */
    public void updateColors() {
        if (bundle != null && bundle.getNotification() != null) {
            coloring = bundle.getApp().getBehavior().buildAvatar(getContext());
            // Replaces the badge colour set in initViews with the app's configured badge colour;
            // Indicator uses it to tint the unread badge.
            coloringBadge = AppIcon.create(getContext(), bundle.getApp().getBehavior().getSettings(getContext()).getBadgeColor(1));

            if (name != null) {
                name.setTextColor(coloring.primary);
            }

            if (open != null) {
                open.setColoringPrimary(coloring.primary);
            }

            if (more != null) {
                more.setColoringPrimary(coloring.primary);
            }

            if (icon != null) {
                icon.setColoringPrimary(coloring.primary);
            }

            if (expand != null) {
                expand.setColoringPrimary(coloring.primary);
            }

            if (reply != null) {
                // mutate() keeps this tint from spreading to other views that share the reply
                // background drawable.
                reply.getBackground().mutate().setColorFilter(coloring.primary, PorterDuff.Mode.MULTIPLY);
            }

            // Theme 0 gives dark text, black pressed ripples and the light background; any other
            // value gives light text, white ripples and the dark background.
            int theme = bundle.getApp().getBehavior().getSettings(getContext()).getTheme();

            BackgroundUtil.setBackground(open,
                    RippleDrawables.create(getResources().getDimensionPixelSize(R.dimen.radius),
                            0,
                            theme == 0 ? ColorResources.getColor(getResources(), R.color.black_pressed) :
                                    ColorResources.getColor(getResources(), R.color.white_pressed)));
            BackgroundUtil.setBackground(more,
                    RippleDrawables.create(getResources().getDimensionPixelSize(R.dimen.radius),
                            0,
                            theme == 0 ? ColorResources.getColor(getResources(), R.color.black_pressed) :
                                    ColorResources.getColor(getResources(), R.color.white_pressed)));

            time.setTextColor(theme == 0 ? ColorResources.getColor(getResources(), R.color.text_secondary_dark) : ColorResources.getColor(getResources(), R.color.text_secondary_light));
            text.setTextColor(theme == 0 ? ColorResources.getColor(getResources(), R.color.text_primary_dark) : ColorResources.getColor(getResources(), R.color.text_primary_light));

            subtext.setTextColor(theme == 0 ? ColorResources.getColor(getResources(), R.color.text_secondary_dark) : ColorResources.getColor(getResources(), R.color.text_secondary_light));

            layout.getBackground().mutate().setColorFilter(theme == 0 ? ColorResources.getColor(getResources(), R.color.background_light) :
                    ColorResources.getColor(getResources(), R.color.background_dark), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * The preview flag chooses between the wrapped and matched layouts. The view lookups below
     * depend on both layouts containing these ids.
     */
    public void initViews(boolean preview) {
        inflate(getContext(), preview ? R.layout.view_notifly_wrapped : R.layout.view_notifly_matched, this);

        layout = (LinearLayout) findViewById(R.id.layout);
        icon = (Image) findViewById(R.id.icon);
        expand = (Image) findViewById(R.id.expand);
        name = (Text) findViewById(R.id.name);
        time = (Text) findViewById(R.id.time);
        text = (Text) findViewById(R.id.text);
        subtext = (Text) findViewById(R.id.subtext);
        input = (Input) findViewById(R.id.input);
        send = (Image) findViewById(R.id.send);
        reply = (RelativeLayout) findViewById(R.id.reply);
        actions = (LinearLayout) findViewById(R.id.actions);
        open = (Image) findViewById(R.id.open);
        more = (Image) findViewById(R.id.more);

        // The holder must exist before any listener below runs, because each of them reads it.
        bundle = new AppRegistry.NotificationHolder();

        // These default colours stay in use until updateColors replaces them during bind.
        coloring = AppIcon.create(getContext(), 18);
        coloringBadge = AppIcon.create(getContext(), 1);

        open.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bundle != null) {
                    if (bundle.getNotification() != null) {
                        if (bundle.getNotification().getContentIntent() != null) {
                            try {
                                // The card is dismissed only after the content intent was sent; if
                                // the intent was cancelled, the exception is printed and the card
                                // stays open.
                                bundle.getNotification().getContentIntent().send();

                                if (listener != null) {
                                    listener.onDismiss(Notifly.this);
                                }
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        // Long-pressing the input opens the paste menu only when the clipboard has content, and it
        // consumes the press only in that case. Any exception returns false, so the input's own
        // long-press handling runs.
        input.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    if (!Clipboard.isEmpty(getContext())) {
                        overflowMenu.show();
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }

                return false;
            }
        });

        input.setOnTextChangeListener(new Input.OnTextChangeListener() {
            @Override
            public void onTextChanged(String s) {
                if (send != null) {
                    if (bundle != null) {
                        // Example: with empty text on a notification that has Wear actions, Send
                        // is hidden and the action icons show; typing one character swaps them. A
                        // null string hides Send and shows the actions.
                        if (bundle.getNotification() != null) {
                            // Send shows when text is typed, or when there are no plain wear
                            // actions to offer instead.
                            send.setVisibility(s != null && (s.length() != 0 || !bundle.getNotification().hasPlainWearAction()) ? VISIBLE : GONE);

                            // The action icons are only visible while the input is empty, so they
                            // never appear alongside a typed reply.
                            int childCount = actions.getChildCount();

                            for (int i = 0; i < childCount; i++) {
                                actions.getChildAt(i).setVisibility(s != null && s.length() != 0 ? GONE : VISIBLE);
                            }
                        }
                    }

                }
            }
        });

        input.setOnActionListener(new Input.OnActionListener() {
            @Override
            public void onSubmit() {
                // Submitting from the keyboard takes the same closing path as a single tap on
                // Send.
                sendDefaultReply();
            }

            @Override
            public void onOpen() {

            }

            @Override
            public void onClose() {

            }
        });

        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDefaultReply();
            }
        });

        send.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press always takes the keep-open path.
                sendReply(true);
                // Returning true consumes the long press, so a normal click does not also fire and
                // send a second time.
                return true;
            }
        });

        BackgroundUtil.setBackground(send,
                RippleDrawables.create(getResources().getDimensionPixelSize(R.dimen.radius),
                        0,
                        ColorResources.getColor(getResources(), R.color.black_pressed)));

        imageCache = new BitmapCache(getContext());

        // The paste menu anchored to the input has one item, id 3, which appends the clipboard
        // text to whatever has already been typed.
        overflowMenu = new OverflowMenu(getContext())
                .setMenuWidth(getResources().getDimensionPixelSize(R.dimen.overflow_width))
                .setHorizontalGravity(Gravity.START)
                .setVerticalGravity(Gravity.TOP)
                .addItem(new OverflowMenu.Item()
                        .setId(3).setTitle(getResources().getString(R.string.action_paste)))
                .setOnItemSelectedListener(new OverflowMenu.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(OverflowMenu.Item item) {
                        switch (item.getId()) {
                            case 3:
                                if (input != null) {
                                    input.append(Clipboard.getText(getContext()));
                                }
                                break;
                        }
                    }
                });

        overflowMenu.setAnchorView(input);

        // The block menu anchored to the More button has two items: id 1 reports a block and id 2
        // reports a dismissal.
        overflowMenuBlock = new OverflowMenu(getContext())
                .setMenuWidth(getResources().getDimensionPixelSize(R.dimen.overflow_width))
                .addItem(new OverflowMenu.Item()
                        .setId(1)
                        .setTitle(getResources().getString(R.string.action_block)))
                .addItem(new OverflowMenu.Item()
                        .setId(2)
                        .setTitle(getResources().getString(R.string.action_close)))
                .setOnItemSelectedListener(new OverflowMenu.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(OverflowMenu.Item item) {
                        switch (item.getId()) {
                            case 1:
                                if (listener != null) {
                                    listener.onBlock(Notifly.this);
                                }
                                break;
                            case 2:
                                if (listener != null) {
                                    listener.onDismiss(Notifly.this);
                                }

                                break;
                        }
                    }
                });

        overflowMenuBlock.setAnchorView(more);
        // Lets a drag that starts on More open the menu, in addition to a plain tap.
        more.setOnTouchListener(overflowMenuBlock.createDragToOpenListener(more));
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure to show the menu is ignored, so the tap does nothing.
                    overflowMenuBlock.show();
                } catch (Exception e) {}

            }
        });
    }

    /**
     * Sets the main text to the handler's title, then rebuilds the subtext from the handler's
     * message history, one message after another.
     */
    public void updateText() {
        if (bundle != null) {
            if (bundle.getHandler() != null) {
                text.setText(bundle.getHandler().getTitle());
                // Clearing first matters because every message is appended; without it, each
                // update would repeat the whole history.
                subtext.setText(null);

                for (Iterator<AppRegistry.Message> iterator = bundle.getHandler().getMessages().iterator();
                     iterator.hasNext();) {

                    AppRegistry.Message entry = iterator.next();
                    CharSequence message = null;

                    if (entry.getTitle() != null) {
                        // Every value is HTML-escaped before it is wrapped in tags, so markup
                        // inside a message shows as plain text.
                        subtext.append(HtmlText.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(entry.getTitle())) + "</b>"));
                        subtext.append("\n");
                    }

                    if (entry.getSender() != null) {
                        if (entry.isOutgoing()) {
                            // Outgoing messages show the sender in the app colour and the text in
                            // italics. For example, an app colour of 0xFF2196F3 becomes
                            // "ff2196f3", and substring(2) drops the alpha to give the HTML colour
                            // 2196f3.
                            message = HtmlText.fromHtml("<b><font color='#" + Integer
                                    .toHexString(coloring.primary)
                                    .substring(2) + "'>" + TextUtils.htmlEncode(String.valueOf(entry.getSender())) + "&nbsp;&nbsp;" +
                                    "</font></b>" +
                                    "<i>" + TextUtils.htmlEncode(String.valueOf(entry.getText())) + "</i>");
                        } else {
                            message = HtmlText.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(entry.getSender())) + "&nbsp;&nbsp;" +
                                    "</b>" + TextUtils.htmlEncode(String.valueOf(entry.getText())));
                        }
                    } else {
                        // Without a sender, the text is appended unchanged, with no escaping or
                        // formatting.
                        message = entry.getText();
                    }

                    if (message != null) {
                        subtext.append(message);
                    }

                    // The separator goes only between messages, so the subtext never ends with a
                    // blank line.
                    if (iterator.hasNext()) {
                        subtext.append("\n");
                    }
                }

                // Web and email links in the history become clickable and are coloured with the
                // app colour.
                TextFormatter.apply(subtext, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES, coloring.primary);

                // Conversations are aligned to the bottom, so the newest messages stay in view
                // when the history is taller than the view.
                if (bundle.getNotification().getConversation() != null) {
                    subtext.setGravity(Gravity.BOTTOM);
                }

                // onBind and onUpdate are both fired here on every text update, including the one
                // made after a kept-open reply.
                if (listener != null) {
                    listener.onBind(this);
                }

                if (listener != null) {
                    listener.onUpdate(this);
                }

                // Line count is only known after layout
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // The expand control shows only when the history fills or overflows the
                        // subtext's maximum number of lines.
                        if (expand != null && subtext != null) {
                            expand.setVisibility(subtext.getLineCount() >= subtext.getMaxLines() ? VISIBLE : GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * keepOpen true keeps the card open and appends the reply to the history when history is enabled.
     * Otherwise a successful send dismisses the card. On failure the typed text is kept and
     * onReplyFailed is reported.
     */
    public void sendReply(boolean keepOpen) {
        if (bundle != null) {
            if (bundle.getNotification() != null) {
                // An empty or null input sends nothing and reports nothing.
                if (!TextUtils.isEmpty(input.getText())) {
                    // The reply goes out through the holder's action, and the boolean result
                    // decides between the success path and the failure path.
                    if (NotificationService.sendReply(getContext(),
                            bundle.getAction(), input.getText())) {
                        if (keepOpen) {
                            // The handler records the reply before the input is cleared, because
                            // it reads the typed text from the input.
                            bundle.getHandler().reply(getContext(), input.getText().toString());

                            subtext.setGravity(Gravity.BOTTOM);
                            input.setText(null);

                            // Rebuilding the text shows the new reply in the history; resetReply
                            // then marks every message as read and fires onUpdate.
                            updateText();
                            resetReply();
                        } else {
                            if (listener != null) {
                                listener.onDismiss(this);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onReplyFailed(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the row of Wear action icons for the current notification. Old icons are stripped
     * of listeners and drawables before removal, so a rebind does not stack icons.
     */
    public void updateActions() {
        int childCount = actions.getChildCount();

        for (int i = 0; i < childCount; i++) {
            actions.getChildAt(i).setOnClickListener(null);
            actions.getChildAt(i).setBackground(null);

            if (actions.getChildAt(i) instanceof Image) {
                ((Image) actions.getChildAt(i)).setImageDrawable(null);
            }
        }

        actions.removeAllViews();

        if (bundle != null) {
            if (bundle.getNotification() != null) {
                // Icons and the Send visibility are set only for notifications with a plain Wear
                // action; otherwise the row stays empty.
                if (bundle.getNotification().hasPlainWearAction()) {
                    send.setVisibility((input.getText() == null ||
                            input.getText().length() == 0) ? GONE : VISIBLE);

                    for (NotificationInfo.NotificationAction action : bundle.getNotification().getWearActions()) {
                        // Actions that take free-form input are skipped, because the reply box
                        // already covers them.
                        if (!action.hasFreeFormInput()) {
                            Image image = new Image(getContext());
                            image.setVisibility((input.getText() == null ||
                                    input.getText().length() == 0) ? VISIBLE : GONE);
                            image.setImageDrawable(NotificationExtractor.getDrawable(getContext(),
                                    bundle.getNotification().getPackageName(),
                                    action.getIcon()));
                            image.applyColorFilter(
                                    ColorResources.getColor(getResources(), R.color.white),
                                    PorterDuff.Mode.SRC_ATOP);
                            image.setPadding(
                                    getResources().getDimensionPixelSize(R.dimen.padding_8),
                                    getResources().getDimensionPixelSize(R.dimen.padding_8),
                                    getResources().getDimensionPixelSize(R.dimen.padding_8),
                                    getResources().getDimensionPixelSize(R.dimen.padding_8));
                            image.setClickable(true);
                            image.setLayoutParams(
                                    new ViewGroup.LayoutParams(
                                            getResources()
                                                    .getDimensionPixelOffset(R.dimen.icon_40),
                                            getResources()
                                                    .getDimensionPixelOffset(R.dimen.icon_40)));
                            // Each icon's listener holds its own action intent, set through
                            // setPendingIntent on the anonymous class.
                            image.setOnClickListener(
                                    new OnClickListener() {
                                        private PendingIntent pendingIntent;

                                        public OnClickListener setPendingIntent(PendingIntent pendingIntent) {
                                            this.pendingIntent = pendingIntent;
                                            return this;
                                        }

                                        @Override
                                        public void onClick(View v) {
                                            // The intent is sent at most once
                                            if (pendingIntent != null) {
                                                try {
                                                    pendingIntent.send();
                                                    // Clearing the intent after a successful send makes
                                                    // further taps on this icon do nothing. A cancelled
                                                    // intent is kept, so a later tap tries again.
                                                    pendingIntent = null;

                                                    if (listener != null) {
                                                        listener.onDismiss(Notifly.this);
                                                    }
                                                } catch (PendingIntent.CanceledException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }.setPendingIntent(action.getActionIntent()));
                            BackgroundUtil.setBackground(image,
                                    RippleDrawables.create(getResources()
                                            .getDimensionPixelSize(R.dimen.radius),
                                            0,
                                            ColorResources
                                                    .getColor(getResources(), R.color.black_pressed)));
                            actions.addView(image);
                        }
                    }
                }
            }
        }
    }

    /**
     * The default send closes the card on success: the app settings hold no keep-open flag.
     */
    public void sendDefaultReply() {
        sendReply(false);
    }

    /**
     * Once all messages are marked read, the unread badge in Indicator hides on its next rebind;
     * onUpdate lets the owner trigger that rebind.
     */
    public void resetReply() {
        if (bundle.getHandler() != null) bundle.getHandler().markAllRead();

        if (listener != null) {
            listener.onUpdate(this);
        }
    }

    /**
     * Detaches every listener, releases the image cache and the block menu, and recycles the
     * thumbnail. After this, getImage returns null and no listener callbacks arrive.
     */
    public void release() {
        int childCount = actions.getChildCount();

        for (int i = 0; i < childCount; i ++) {
            actions.getChildAt(i).setOnClickListener(null);
        }

        actions.removeAllViews();

        input.setOnLongClickListener(null);
        input.setOnActionListener(null);
        input.setOnTextChangeListener(null);
        send.setOnLongClickListener(null);
        send.setOnClickListener(null);
        open.setOnClickListener(null);
        more.setOnTouchListener(null);
        more.setOnClickListener(null);

        imageCache.release();
        overflowMenuBlock.release();

        // Cleared before the image is recycled, so no callback can reach the owner while the card
        // is being torn down.
        listener = null;

        if (image != null) {
            image.recycle();
        }

        image = null;
    }

    public AppRegistry.NotificationHolder getBundle() {
        return bundle;
    }

    public AppIcon getColoring() {
        return coloring;
    }

    public AppIcon getColoringBadge() {
        return coloringBadge;
    }

    public Bitmap getImage() {
        // A recycled bitmap is hidden as null, so Indicator sets a null image instead of drawing a
        // recycled one.
        return image != null && !image.isRecycled() ? image : null;
    }

    public int getVisibleHeight() {
        // The height comes from the last measure pass of the shadow view, so it is 0 until the
        // card has been measured.
        return findViewById(R.id.shadow).getMeasuredHeight();
    }

    /**
     * Events the card reports to its owner: auto-reply, each text bind and update, block, failed
     * reply, and dismissal after a reply or an opened intent.
     */
    public interface NotiflyListener {
        void onReply(Notifly notifly);
        void onBind(Notifly notifly);
        void onBlock(Notifly notifly);
        void onUpdate(Notifly notifly);
        void onReplyFailed(Notifly notifly);
        void onDismiss(Notifly notifly);
    }
}
