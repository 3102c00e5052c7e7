/*
 * Holds the data model of one ad: mutable package-private fields for its URLs, timing, tracking
 * and report rules, plus nested types that describe each content's layouts, controls and
 * positioned items. Every enum except FlagState carries an int code and a static fromCode that
 * scans values() in declaration order and throws the checked UnknownValueException when no
 * constant matches, so a caller turning numbers into enums must catch or declare it. AdSlotEntry
 * is the immutable url-and-referrer pair used for resources, built through the two newEntry
 * factories. collectUrls reads the ad's own entries, then walks each AdContent's banner, overlay,
 * layout config and layouts, gathering the AdSlotEntry references it meets into one list.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no constructor and no validation, so every reference field without an initializer
 * starts null; the support NonNull annotations are not enforced at runtime and only state what
 * readers such as collectUrls assume.
 */
final class Ad {
    String adId;
    @NonNull String landingUrl;
    @NonNull Long createdAt;
    @NonNull AdSize size;
    @Nullable int type;
    @NonNull Long expiresAt;
    /**
     * Each TimeRange holds primitive longs that start at 0 rather than null; this list itself may
     * be null, unlike tags and contents.
     */
    @Nullable List<TimeRange> timeRanges;

    /**
     * Starts at 0.9 on every new Ad and keeps that value unless a caller overwrites it.
     */
    @NonNull Double visibilityRatio = 0.9;

    @NonNull CcId attributes;
    @NonNull Integer priority;

    /**
     * Starts as the constant whose code is 0, so an Ad whose mode is never set holds
     * REDIRECT_IN_BROWSER rather than null.
     */
    @NonNull RedirectMode redirectMode = RedirectMode.REDIRECT_IN_BROWSER;
    @Nullable String clickUrl;
    @Nullable List<String> impressionUrls;
    @Nullable List<String> viewUrls;

    /**
     * collectUrls puts this entry first in its result without a null check, so it must be set
     * before that call or the list starts with null.
     */
    @NonNull AdSlotEntry primaryUrl;
    /**
     * collectUrls adds secondaryUrl and then tertiaryUrl right after primaryUrl, each only when it
     * is non-null.
     */
    @Nullable AdSlotEntry secondaryUrl;
    @Nullable AdSlotEntry tertiaryUrl;

    @Nullable String trackingId;
    @Nullable Object extra;
    @Nullable String channel;
    @Nullable String title;
    @Nullable String vendor;
    @Nullable String campaign;
    /**
     * Both lists start empty rather than null, which lets collectUrls iterate contents with no
     * check; replacing contents with null would make that for-each loop throw
     * NullPointerException.
     */
    @NonNull List<ResourceTag> tags = new ArrayList<>();
    @NonNull List<AdContent> contents = new ArrayList<>();

    /**
     * Marked nullable yet starts as an empty list, so a new Ad reads as having no tracking events
     * until one is added or the field is replaced.
     */
    @Nullable List<TrackingEvent> trackingEvents = new ArrayList<>();
    @Nullable ReportRule reportRule;

    @Nullable Long durationMs;

    @Nullable ActionHolder action;
    @Nullable String note;

    /**
     * Builds an entry with a null referrer, so its hasReferrer is false; callers go through this
     * factory because the AdSlotEntry constructor is private.
     */
    static AdSlotEntry newEntry(final String url) {
        return new AdSlotEntry(url, null);
    }

    /**
     * Passes the referrer through unchanged; hasReferrer is true exactly when the referrer
     * argument is not null.
     */
    static AdSlotEntry newEntry(final String url, final String referrer) {
        return new AdSlotEntry(url, referrer);
    }

    /**
     * Returns a new list on each call, in this order: primaryUrl, secondaryUrl and tertiaryUrl
     * when set, then for each content in list order its banner urls, overlay urls, the images and
     * skip or replay entries found in layoutConfig, and last the item resources of the layouts
     * queued for that content. Nothing is de-duplicated, so a resource referenced twice appears
     * twice. For example, an Ad with only primaryUrl and one content whose layout holds two items
     * with a source each yields three entries: primaryUrl, then the two sources.
     */
    @NonNull List<AdSlotEntry> collectUrls() {
        List<AdSlotEntry> r = new ArrayList<>();
        r.add(this.primaryUrl);
        if (this.secondaryUrl != null) r.add(this.secondaryUrl);
        if (this.tertiaryUrl != null) r.add(this.tertiaryUrl);

        // Each content adds its entries in a fixed sequence; nothing is carried from one content
        // to the next except the growing result list r.
        for (AdContent c : this.contents) {
            // The bounce banner's and the in-feed template's images are files of the ad too.
            if (c.banner != null) r.addAll(c.banner.urls);
            // Banner urls above are added without a null check, so they must be non-null whenever
            // banner is set; overlay urls may be null and are then skipped.
            if (c.overlay != null && c.overlay.urls != null) r.addAll(c.overlay.urls);
            // Layouts are queued here and scanned only after the config branches below, so for
            // each content the item resources come after its banner, overlay and config entries;
            // the queue is rebuilt for every content.
            List<AdContent.AdLayout> layouts = new ArrayList<>();
            // The content's own layout, when present, is first in the scan order, ahead of any
            // skip or replay layout taken from layoutConfig.
            if (c.layout != null) layouts.add(c.layout);
            if (c.layoutConfig != null) {
                AdLayoutConfig config = c.layoutConfig;
                // config.layout and config.controls are dereferenced without null checks, so a
                // non-null layoutConfig must carry both, while compact and fullscreen are each
                // optional.
                if (config.layout.compact != null) {
                    if (config.layout.compact.single != null) {
                        // The single or overlay component is optional, but when present its
                        // component must be non-null; only an image adds an entry, so a text-only
                        // component contributes nothing.
                        if (config.layout.compact.single.component.image != null) r.add(config.layout.compact.single.component.image);
                    }
                    if (config.layout.compact.overlay != null) {
                        if (config.layout.compact.overlay.component.image != null) r.add(config.layout.compact.overlay.component.image);
                    }
                    if (config.layout.compact.dual != null) {
                        // A dual component adds up to two entries, primary first; both Component
                        // objects must be non-null whenever dual is set.
                        if (config.layout.compact.dual.primary.image != null) r.add(config.layout.compact.dual.primary.image);
                        if (config.layout.compact.dual.secondary.image != null) r.add(config.layout.compact.dual.secondary.image);
                    }
                }
                if (config.layout.fullscreen != null) {
                    if (config.layout.fullscreen.single != null) {
                        if (config.layout.fullscreen.single.component.image != null) r.add(config.layout.fullscreen.single.component.image);
                    }
                    if (config.layout.fullscreen.overlay != null) {
                        if (config.layout.fullscreen.overlay.component.image != null) r.add(config.layout.fullscreen.overlay.component.image);
                    }
                    if (config.layout.fullscreen.dual != null) {
                        if (config.layout.fullscreen.dual.primary.image != null) r.add(config.layout.fullscreen.dual.primary.image);
                        if (config.layout.fullscreen.dual.secondary.image != null) r.add(config.layout.fullscreen.dual.secondary.image);
                    }
                    // The fullscreen skip and replay entries follow that layout's component images
                    // and precede any item resources.
                    if (config.layout.fullscreen.skipUrl != null) r.add(config.layout.fullscreen.skipUrl);
                    if (config.layout.fullscreen.replayUrl != null) r.add(config.layout.fullscreen.replayUrl);
                    // skipLayout is queued without a null check, so a fullscreen layout lacking
                    // one would make the item loop below throw NullPointerException when it reads
                    // l.items; replayLayout is queued only when set.
                    layouts.add(config.layout.fullscreen.skipLayout);
                    if (config.layout.fullscreen.replayLayout != null) layouts.add(config.layout.fullscreen.replayLayout);
                }
                // The inline controls have no dual component and no skip or replay entries, so
                // they contribute at most their single image, overlay image, bannerUrl and one
                // image per extra action.
                if (config.controls.inline != null) {
                    if (config.controls.inline.single != null) {
                        if (config.controls.inline.single.component.image != null) r.add(config.controls.inline.single.component.image);
                    }
                    if (config.controls.inline.overlay != null) {
                        if (config.controls.inline.overlay.component.image != null) r.add(config.controls.inline.overlay.component.image);
                    }
                    if (config.controls.inline.bannerUrl != null) r.add(config.controls.inline.bannerUrl);
                    // Extra actions are read in list order; each must carry a non-null component,
                    // and only those with an image add an entry.
                    if (config.controls.inline.extraActions != null) {
                        for (final AdFormat.ExtraActionSpec b : config.controls.inline.extraActions) {
                            if (b.component.image != null) r.add(b.component.image);
                        }
                    }
                }
                // Mirrors the fullscreen branch, with bannerUrl in place of a dual component; its
                // skipLayout is likewise queued unchecked and replayLayout only when set.
                if (config.controls.expanded != null) {
                    if (config.controls.expanded.single != null) {
                        if (config.controls.expanded.single.component.image != null) r.add(config.controls.expanded.single.component.image);
                    }
                    if (config.controls.expanded.overlay != null) {
                        if (config.controls.expanded.overlay.component.image != null) r.add(config.controls.expanded.overlay.component.image);
                    }
                    if (config.controls.expanded.bannerUrl != null) r.add(config.controls.expanded.bannerUrl);
                    if (config.controls.expanded.skipUrl != null) r.add(config.controls.expanded.skipUrl);
                    if (config.controls.expanded.replayUrl != null) r.add(config.controls.expanded.replayUrl);
                    layouts.add(config.controls.expanded.skipLayout);
                    if (config.controls.expanded.replayLayout != null) layouts.add(config.controls.expanded.replayLayout);
                }
            }

            // Scans the queued layouts in queue order; each layout's items list and each item's
            // content must be non-null. Click areas are not read here.
            for (final AdContent.AdLayout l : layouts) {
                for (final AdContent.AdItem i : l.items) {
                    // One item can contribute through several fields at once, in this order:
                    // source, the animation's urls, then the pair's primary and secondary.
                    if (i.content.source != null) r.add(i.content.source);
                    // When animation is set its urls list is added whole, without a null check and
                    // without regard to its enabled flag or count.
                    if (i.content.animation != null) r.addAll(i.content.animation.urls);
                    if (i.content.pair != null) {
                        // Each side of the pair is added only when non-null, so a pair with one
                        // side set contributes one entry.
                        if (i.content.pair.primary != null) r.add(i.content.pair.primary);
                        if (i.content.pair.secondary != null) r.add(i.content.pair.secondary);
                    }
                }
            }
        }
        // The list is fresh per call and not kept by the Ad, but its AdSlotEntry objects are the
        // same instances the Ad holds.
        return r;
    }

    /**
     * Codes 0 and 1; ActionSpec stores one of these as its event.
     */
    enum LoadEvent {
        OnLoad (0), Impression (1);

        final int code;

        LoadEvent(final int code) {
            this.code = code;
        }

        /**
         * Scans the constants in declaration order and returns the one whose code equals the
         * argument; codes are distinct within each enum here, so at most one can match. Every
         * other fromCode in this class repeats this pattern with its own enum.
         */
        static LoadEvent fromCode(final int code) throws UnknownValueException {
            for (final LoadEvent pn: values()) {
                if (pn.code == code) {
                    return pn;
                }
            }
            // For example, code 7 yields the message "Unknown com.elvovia.ad.Ad$LoadEvent: 7",
            // since getName separates nested classes with $.
            throw new UnknownValueException(LoadEvent.class, code);
        }
    }

    /**
     * Plain name and value pair; ActionSpec holds a list of them as its params.
     */
    static final class KeyValue {
        @NonNull String key;
        @NonNull String value;
    }

    /**
     * params and event are declared NonNull, so readers expect a list and one LoadEvent on each
     * spec, though nothing here sets them.
     */
    static final class ActionSpec {
        @NonNull String name;
        @NonNull List<KeyValue> params;
        @NonNull LoadEvent event;
    }

    /**
     * Wraps an optional ActionSpec, so Ad.action can be non-null while still holding no spec;
     * readers must check both levels.
     */
    static final class ActionHolder {
        @Nullable ActionSpec spec;
    }

    /**
     * events starts as an empty list while id and target start null, so a new rule has no events
     * and no target until they are assigned.
     */
    static final class ReportRule {
        @Nullable String id;
        @Nullable List<TrackingEvent> events = new ArrayList<>();
        @Nullable ReportTarget target;

        /**
         * delay is a boxed Integer that may be null; unboxing it while null throws
         * NullPointerException, so readers must check it first.
         */
        static final class ReportTarget {
            @NonNull ReportType type;
            @NonNull String url;
            @Nullable Integer delay;
        }

        /**
         * Codes run 1 through 4, so fromCode(0) or any value outside that range throws
         * UnknownValueException.
         */
        enum ReportType {
            IMPRESSION (1), VIEW_THROUGH (2), CLICK (3), AT_MS (4);

            final int code;

            ReportType(final int code) {
                this.code = code;
            }

            static ReportType fromCode(final int code) throws UnknownValueException {
                for (final ReportType pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(ReportType.class, code);
            }
        }
    }

    /**
     * value is optional and boxed, while type and url are declared NonNull on each event.
     */
    static final class TrackingEvent {
        @NonNull TrackingEventType type;
        @Nullable Integer value;
        @NonNull String url;
    }

    /**
     * Codes run consecutively from 0x1 to 0x13, so fromCode(0) throws while fromCode(0x13) returns
     * TIME_IN_MS.
     */
    enum TrackingEventType {
        IMPRESSION (0x1), // 0001
        VT_25 (0x2), // 0010
        VT_50 (0x3), // 0011
        VT_75 (0x4), // 0100
        VT_100 (0x5), // 0101
        ERROR (0x6), //0110
        LOADED (0x7), //0111
        PAUSE (0x8), //1000
        RESUME (0x9), //1001
        REWIND (0xa), // 1010
        CLOSE (0xb), //1011
        CLICK_BEACON (0xc), //1100
        MUTE (0xd), //1101
        UNMUTE (0xe), // 1110
        FULLSCREEN (0xf), // 1111
        EXPAND (0x10), // 0001 0000
        COLLAPSE (0x11), // 0001 0001
        ACCEPT_INVITATION (0x12), // 0001 0010
        TIME_IN_MS (0x13), // 0001 0011
        /**
         * The only negative code; fromCode(-1) returns this constant even though it lies outside
         * the consecutive run above.
         */
        PAYMENT (-1);

        final int code;

        TrackingEventType (int code) {
            this.code = code;
        }

        /**
         * With 20 constants, an unmatched code is compared against all 20 before the exception is
         * thrown.
         */
        static TrackingEventType fromCode(final int code) throws UnknownValueException {
            for (TrackingEventType e: TrackingEventType.values()) {
                if (e.code == code) {
                    return e;
                }
            }
            throw new UnknownValueException(TrackingEventType.class, code);
        }
    }

    /**
     * Has no fields or methods of its own; it only groups the layout, control and component types
     * that AdLayoutConfig and its parts refer to.
     */
    static final class AdFormat {
        /**
         * Codes 1 through 3; fromCode(0) throws.
         */
        enum ExtraAction {
            EXIT_FULL_SCREEN(1),
            REDIRECT(2),
            REPLAY(3);

            final int code;

            ExtraAction(final int code) {
                this.code = code;
            }

            static ExtraAction fromCode(final int code) throws UnknownValueException {
                for (final ExtraAction pn : values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(ExtraAction.class, code);
            }
        }

        /**
         * collectUrls reads component.image for each spec in InlineLayout.extraActions, so
         * component must be set on every spec in that list.
         */
        static final class ExtraActionSpec {
            @NonNull ExtraAction action;
            @NonNull Component component;
            @NonNull SizeRatio ratio;
        }

        /**
         * Unlike InlineLayout it carries skip and replay entries with their layouts but no
         * extraActions; skipLayout must be set because collectUrls queues it unchecked.
         */
        static final class ExpandedLayout {
            @NonNull Orientation orientation;
            @NonNull Boolean enabled;
            /**
             * muted is a boxed Boolean that starts false and so is never null on a new instance,
             * whereas enabled starts null and unboxing it before assignment throws
             * NullPointerException; the same holds in the other layout types below.
             */
            @NonNull Boolean muted = false;
            @Nullable TapAction tapAction;
            @Nullable ControlAction controlAction;
            @Nullable DelayedShow delayedShow;
            @Nullable AdSlotEntry bannerUrl;
            @Nullable SingleComponent single;
            @Nullable OverlayComponent overlay;
            @Nullable AdSpec adSpec;
            @Nullable AdSlotEntry skipUrl;
            @NonNull AdContent.AdLayout skipLayout;
            @Nullable AdSlotEntry replayUrl;
            @Nullable AdContent.AdLayout replayLayout;
        }

        /**
         * extraActions starts empty, and collectUrls null-checks it, so a null list there is
         * skipped rather than failing.
         */
        static final class InlineLayout {
            @NonNull Orientation orientation;
            @NonNull Boolean enabled;
            @NonNull Boolean muted = false;
            @Nullable TapAction tapAction;
            @Nullable ControlAction controlAction;
            @Nullable List<ExtraActionSpec> extraActions = new ArrayList<>();
            @Nullable DelayedShow delayedShow;
            @Nullable AdSlotEntry bannerUrl;
            @Nullable SingleComponent single;
            @Nullable OverlayComponent overlay;
            @Nullable AdSpec adSpec;
        }

        /**
         * startMs and endMs are optional boxed values; only enabled is declared NonNull.
         */
        static final class DelayedShow {
            @NonNull Boolean enabled;
            @Nullable Integer startMs;
            @Nullable Integer endMs;
        }

        /**
         * Codes are 1, 2, 3 and 5 with no constant for 4, so fromCode(4) throws
         * UnknownValueException.
         */
        enum ControlType {
            CALL_TO_ACTION(1),
            EXIT_FULL_SCREEN(2),
            REPLAY(3),
            CUSTOM_LAYOUT(5);

            final int code;

            ControlType(final int code) {
                this.code = code;
            }

            static ControlType fromCode(final int code) throws UnknownValueException {
                for (final ControlType pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(ControlType.class, code);
            }
        }

        /**
         * inline and expanded are both optional, and collectUrls checks each before reading it.
         */
        static final class ControlLayout {
            @NonNull ControlType type;
            @Nullable InlineLayout inline;
            @Nullable ExpandedLayout expanded;
        }

        /**
         * Same codes as LeftControl, but the two are distinct enum types, so a value of one cannot
         * be stored in AdSpec's list of the other.
         */
        enum RightControl {
            PAUSE_RESUME (1),
            TOGGLE_SOUND (2);

            final int code;

            RightControl(int code) {
                this.code = code;
            }

            static RightControl fromCode(final int code) throws UnknownValueException {
                for (final RightControl pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(RightControl.class, code);
            }
        }

        enum LeftControl {
            PAUSE_RESUME (1),
            TOGGLE_SOUND (2);

            final int code;

            LeftControl(int code) {
                this.code = code;
            }

            static LeftControl fromCode(final int code) throws UnknownValueException {
                for (final LeftControl pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(LeftControl.class, code);
            }
        }

        /**
         * leftControls and rightControls start as empty lists and hidden as false, while
         * displayMode, label and enabled start null.
         */
        static final class AdSpec {
            @NonNull DisplayMode displayMode;
            @NonNull String label;
            @NonNull Boolean enabled;
            @Nullable List<LeftControl> leftControls = new ArrayList<>();
            @Nullable List<RightControl> rightControls = new ArrayList<>();
            @NonNull Boolean hidden = false;
        }

        /**
         * collectUrls reads primary.image and secondary.image without checking either Component
         * for null.
         */
        static final class DualComponent {
            @NonNull Alignment alignment;
            @NonNull SizeRatio ratio;
            @NonNull DisplayMode displayMode;
            @NonNull Component primary;
            @NonNull Component secondary;
        }

        /**
         * Same fields as SingleComponent; collectUrls reads component.image from either without a
         * null check on component.
         */
        static final class OverlayComponent {
            @NonNull Alignment alignment;
            @NonNull SizeRatio ratio;
            @NonNull DisplayMode displayMode;
            @NonNull Component component;
        }

        /**
         * Text counterpart to the image field of Component; collectUrls never reads it.
         */
        static final class TextBlock {
            @NonNull String text;
            @NonNull String fontName;
            @NonNull String color;
        }

        /**
         * Codes 1 and 2; fromCode(0) throws.
         */
        enum ComponentType {
            TEXT (1),
            IMAGE (2);

            final int code;

            ComponentType(final int code) {
                this.code = code;
            }

            static ComponentType fromCode(final int code) throws UnknownValueException {
                for (final ComponentType pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(ComponentType.class, code);
            }
        }

        /**
         * type carries no annotation and starts null; text and image are separate fields, and only
         * image is gathered by collectUrls, so a text component adds no entry whatever type says.
         */
        static final class Component {
            ComponentType type;
            @Nullable TextBlock text;
            @Nullable AdSlotEntry image;
        }

        /**
         * Codes 1 and 2; there is no constant for 0, so fromCode(0) throws.
         */
        enum DisplayMode {
            ALWAYS (1),
            ON_TAP (2);

            final int code;

            DisplayMode(int code) {
                this.code = code;
            }

            static DisplayMode fromCode(final int code) throws UnknownValueException {
                for (final DisplayMode pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(DisplayMode.class, code);
            }
        }

        /**
         * Four boxed doubles with no defaults; each stays null until assigned.
         */
        static final class SizeRatio {
            @NonNull Double x;
            @NonNull Double y;
            @NonNull Double width;
            @NonNull Double height;
        }

        /**
         * Codes 0 through 9 with NONE at 0, so zero maps to a constant here rather than throwing
         * as it does for DisplayMode.
         */
        enum Alignment {
            NONE (0),
            TOP_LEFT (1),
            TOP_RIGHT (2),
            BOTTOM_LEFT (3),
            BOTTOM_RIGHT (4),
            TOP_CENTER (5),
            MIDDLE_LEFT (6),
            MIDDLE_CENTER (7),
            MIDDLE_RIGHT (8),
            BOTTOM_CENTER (9);

            final int code;

            Alignment (int code) {
                this.code = code;
            }

            static Alignment fromCode(final int code) throws UnknownValueException {
                for (final Alignment pn: Alignment.values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(Alignment.class, code);
            }
        }

        /**
         * Same shape as OverlayComponent; collectUrls adds component.image when set.
         */
        static final class SingleComponent {
            @NonNull Alignment alignment;
            @NonNull SizeRatio ratio;
            @NonNull DisplayMode displayMode;
            @NonNull Component component;
        }

        /**
         * Shares names and codes with TapAction, yet the two are separate types, so one cannot be
         * assigned where the other is expected.
         */
        enum ControlAction {
            NONE (0),
            PAUSE_RESUME (1),
            REDIRECT (2),
            DISPLAY_ELEMENTS (3);

            final int code;

            ControlAction(int code) {
                this.code = code;
            }

            static ControlAction fromCode(final int code) throws UnknownValueException {
                for (final ControlAction pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(ControlAction.class, code);
            }
        }

        enum TapAction {
            NONE (0),
            PAUSE_RESUME (1),
            REDIRECT (2),
            DISPLAY_ELEMENTS (3);

            final int code;

            TapAction(int code) {
                this.code = code;
            }

            static TapAction fromCode(final int code) throws UnknownValueException {
                for (final TapAction pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(TapAction.class, code);
            }
        }

        /**
         * Codes 0 through 3; fromCode(4) throws.
         */
        enum Orientation {
            FIX_TO_CURRENT_ORIENTATION (0),
            FIX_TO_LANDSCAPE (1),
            FIX_TO_PORTRAIT (2),
            FOLLOW_TO_DEVICE_ORIENTATION (3);

            final int code;

            Orientation(int code) {
                this.code = code;
            }

            static Orientation fromCode(final int code) throws UnknownValueException {
                for (final Orientation pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(Orientation.class, code);
            }
        }

        /**
         * Together with ExpandedLayout, the only layout that carries skip and replay entries; it
         * also allows a DualComponent, so collectUrls can take up to six entries from it besides
         * its queued layouts.
         */
        static final class FullscreenLayout {
            @NonNull Orientation orientation;
            @NonNull Boolean enabled;
            @NonNull Boolean muted = false;
            @Nullable TapAction tapAction;
            @Nullable ControlAction controlAction;
            @Nullable DelayedShow delayedShow;
            @Nullable SingleComponent single;
            @Nullable OverlayComponent overlay;
            @Nullable DualComponent dual;
            @Nullable AdSpec adSpec;
            @Nullable AdSlotEntry skipUrl;
            @NonNull AdContent.AdLayout skipLayout;
            @Nullable AdSlotEntry replayUrl;
            @Nullable AdContent.AdLayout replayLayout;
        }

        /**
         * Has single, overlay and dual components but no skip or replay fields, so collectUrls
         * takes at most four images from it: one each from single and overlay and two from dual.
         */
        static final class CompactLayout {
            @NonNull Orientation orientation;
            @NonNull Boolean enabled;
            @NonNull Boolean muted = false;
            @Nullable TapAction tapAction;
            @Nullable ControlAction controlAction;
            @Nullable DelayedShow delayedShow;
            @Nullable SingleComponent single;
            @Nullable OverlayComponent overlay;
            @Nullable DualComponent dual;
            @Nullable AdSpec adSpec;
        }

        /**
         * Codes 1 and 2; fromCode(0) throws.
         */
        enum LayoutType {
            BUTTON_PLACEMENT_CONFIG (1),
            CUSTOM_LAYOUT_CONFIG (2);

            final int code;
            LayoutType(int code) {
                this.code = code;
            }
            static LayoutType fromCode(final int code) throws UnknownValueException {
                for (final LayoutType pn: LayoutType.values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(LayoutType.class, code);
            }
        }

        /**
         * compact and fullscreen are both optional, and nothing here ties their presence to type.
         */
        static final class LayoutSpec {
            @NonNull LayoutType type;
            @Nullable CompactLayout compact;
            @Nullable FullscreenLayout fullscreen;
        }

        /**
         * Codes 0 through 3, so fromCode(3) succeeds here.
         */
        enum FullscreenMode {
            CONTINUE_BEFORE_EXIT_FULL_SCREEN (0),
            ENABLE (1),
            DISABLE (2),
            CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN (3);

            final int code;

            FullscreenMode(int code) {
                this.code = code;
            }

            static FullscreenMode fromCode(final int code) throws UnknownValueException {
                for (final FullscreenMode pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(FullscreenMode.class, code);
            }
        }

        static final class FullscreenSpec {
            @NonNull FullscreenMode mode;
        }

        /**
         * Codes 0 through 2, so fromCode(3) throws here although FullscreenMode accepts it.
         */
        enum FullscreenPolicy {
            CONTINUE_BEFORE_ENTER_FULL_SCREEN (0),
            ENABLE (1),
            DISABLE (2);

            final int code;

            FullscreenPolicy(int code) {
                this.code = code;
            }

            static FullscreenPolicy fromCode(final int code) throws UnknownValueException {
                for (final FullscreenPolicy pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(FullscreenPolicy.class, code);
            }
        }

        /**
         * Both fields are declared NonNull and start null; collectUrls does not read this type.
         */
        static final class FullscreenConfig {
            @NonNull Boolean enabled;
            @NonNull FullscreenPolicy policy;
        }
    }

    /**
     * Codes 1 through 5; fromCode(0) throws.
     */
    enum TimeConditionType {
        ALL_TIME (1),
        AFTER_VIEW_THROUGH (2),
        BEFORE_VIEW_THROUGH (3),
        START_END (4),
        START_MS_TO_BEFORE_VIEW_THROUGH (5);

        final int code;

        TimeConditionType(final int code) {
            this.code = code;
        }

        static TimeConditionType fromCode(final int code) throws UnknownValueException {
            for (TimeConditionType e: TimeConditionType.values()) {
                if (e.code == code) {
                    return e;
                }
            }
            throw new UnknownValueException(TimeConditionType.class, code);
        }
    }

    /**
     * startValue and endValue are optional boxed Integers; nothing here checks which of them a
     * given type needs.
     */
    static final class TimeCondition {
        @NonNull TimeConditionType type;
        @Nullable Integer startValue;
        @Nullable Integer endValue;
    }

    /**
     * All four parts are declared NonNull; collectUrls reads layout and controls directly and
     * never reads fullscreen or fullscreenSpec.
     */
    static final class AdLayoutConfig {
        @NonNull AdFormat.FullscreenConfig fullscreen;
        @NonNull AdFormat.FullscreenSpec fullscreenSpec;
        @NonNull AdFormat.LayoutSpec layout;
        @NonNull AdFormat.ControlLayout controls;
    }

    /**
     * Every part except contentId is optional; collectUrls reads only banner, overlay, layout and
     * layoutConfig, so entries under endScreen, actionGroup and the other parts are not gathered
     * by it.
     */
    static final class AdContent {
        @NonNull Integer contentId;
        @Nullable CornerSettings corners;
        @Nullable EndScreenConfig endScreen;
        @Nullable ActionBlock actionBlock;
        @Nullable ActionGroup actionGroup;
        @Nullable OverlayItem overlay;
        @Nullable BannerInfo banner;
        @Nullable EndActions endActions;
        @Nullable StartActions startActions;
        @Nullable AdLayout layout;
        @Nullable AdLayoutConfig layoutConfig;

        /**
         * All three conditions start as NONE and all three ratios share one starting value, so a
         * new instance has no null fields.
         */
        static final class ViewConditions {
            @NonNull DisplayCondition startCondition = DisplayCondition.NONE;
            @NonNull DisplayCondition pauseCondition = DisplayCondition.NONE;
            @NonNull DisplayCondition endCondition = DisplayCondition.NONE;

            @NonNull Double startRatio = 0.09375;
            @NonNull Double pauseRatio = 0.09375;
            @NonNull Double endRatio = 0.09375;
        }

        /**
         * urls starts empty; collectUrls does not read it.
         */
        static final class ItemDetails {
            @NonNull Integer id;
            @NonNull String title;
            @NonNull String description;
            @NonNull String iconUrl;
            @NonNull String imageUrl;
            @NonNull String landingUrl;
            @NonNull String buttonText;
            @NonNull List<AdSlotEntry> urls = new ArrayList<>();
        }

        /**
         * animationType starts as NONE, while durationMs and url start null.
         */
        static final class TransitionSpec {
            @NonNull AnimationType animationType = AnimationType.NONE;
            @Nullable Long durationMs;
            @Nullable String url;
        }

        /**
         * startRect is optional and endRect is declared NonNull; both start null.
         */
        static final class SizeSpec {
            @NonNull Integer width;
            @NonNull Integer height;
            @Nullable Rect startRect;
            @NonNull Rect endRect;
        }

        /**
         * urls is declared nullable yet starts as an empty list; collectUrls does not read it.
         */
        static final class Sprite {
            @NonNull Integer width;
            @NonNull Integer height;
            @Nullable List<AdSlotEntry> urls = new ArrayList<>();
            @NonNull String name;
        }

        /**
         * url and path carry no annotation and start null, as do tag and alt.
         */
        static final class ImageInfo {
            String url;
            String path;
            @Nullable String tag;
            @Nullable String alt;
        }

        /**
         * Codes 0 through 3; fromCode(4) throws.
         */
        enum PromptMode {
            NONE (0),
            OS_PROMPT (1),
            HTML_PROMPT (2),
            LAST_FRAME (3);

            final int code;

            PromptMode(int code) {
                this.code = code;
            }

            static PromptMode fromCode(final int code) throws UnknownValueException {
                for (final PromptMode pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(PromptMode.class, code);
            }
        }

        /**
         * Codes 0 through 2; fromCode(3) throws.
         */
        enum ReplayMode {
            NONE (0),
            REPLAY_WITH_BEACON (1),
            REPLAY_WITHOUT_BEACON (2);

            final int code;

            ReplayMode(int code) {
                this.code = code;
            }

            static ReplayMode fromCode(final int code) throws UnknownValueException {
                for (final ReplayMode pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(ReplayMode.class, code);
            }
        }

        /**
         * Stores four edges rather than a position and size, unlike Quad and AdItem.
         */
        static final class Rect {
            @NonNull Integer left;
            @NonNull Integer top;
            @NonNull Integer right;
            @NonNull Integer bottom;
        }

        /**
         * Codes 0 through 4, matching the first five constants of ButtonAction by name and code.
         */
        enum ActionType {
            NONE (0),
            PAUSE_RESUME (1),
            REDIRECT (2),
            PLAY_IN_FULLSCREEN (3),
            TOGGLE_SOUND (4);

            final int code;

            ActionType(final int code) {
                this.code = code;
            }

            static ActionType fromCode(final int code) throws UnknownValueException {
                for (final ActionType pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(ActionType.class, code);
            }
        }

        /**
         * Starts as NONE with value 0, so a new instance has no null fields.
         */
        static final class ActionInfo {
            @NonNull ActionType type = ActionType.NONE;
            @NonNull Integer value = 0;
        }

        /**
         * Codes 0 through 4; fromCode(5) throws.
         */
        enum CornerPosition {
            NONE (0),
            TOP_LEFT (1),
            TOP_RIGHT (2),
            BOTTOM_LEFT (3),
            BOTTOM_RIGHT (4);

            final int code;

            CornerPosition(int code) {
                this.code = code;
            }

            static CornerPosition fromCode(final int code) throws UnknownValueException {
                for (final CornerPosition pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(CornerPosition.class, code);
            }
        }

        /**
         * Codes 0 through 2; fromCode(3) throws.
         */
        enum AnimationType {
            NONE (0),
            FADE_IN (1),
            SCALE (2);

            final int code;

            AnimationType(int code) {
                this.code = code;
            }

            static AnimationType fromCode(final int code) throws UnknownValueException {
                for (final AnimationType pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(AnimationType.class, code);
            }
        }

        /**
         * Codes 0 through 7; the first five match ActionType, and 5 to 7 exist only here.
         */
        enum ButtonAction {
            NONE (0),
            PAUSE_RESUME (1),
            REDIRECT (2),
            PLAY_IN_FULLSCREEN (3),
            TOGGLE_SOUND (4),
            REPLAY (5),
            CLOSE (6),
            OPEN_URL (7);

            final int code;

            ButtonAction(int code) {
                this.code = code;
            }

            static ButtonAction fromCode(final int code) throws UnknownValueException {
                for (final ButtonAction pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(ButtonAction.class, code);
            }
        }

        /**
         * Positioned like AdItem with left, top, width, height and zIndex, but carries a
         * ButtonAction instead of content; collectUrls does not read click areas.
         */
        static final class ClickArea {
            @NonNull ButtonAction action;
            @NonNull Integer left;
            @NonNull Integer top;
            @NonNull Integer width;
            @NonNull Integer height;
            @NonNull Integer zIndex;
            @Nullable ItemCondition condition;
            @Nullable String label;
        }

        /**
         * Four required strings with no defaults; each starts null.
         */
        static final class StringSet {
            @NonNull String normal;
            @NonNull String pressed;
            @NonNull String disabled;
            @NonNull String focused;
        }

        /**
         * Both sides are declared NonNull, but collectUrls checks each for null before adding it.
         */
        static final class EntryPair {
            @NonNull AdSlotEntry primary;
            @NonNull AdSlotEntry secondary;
        }

        /**
         * urls starts empty; collectUrls adds the whole list whenever an item's animation is set,
         * whatever enabled and count hold.
         */
        static final class AnimatedImage {
            @NonNull Boolean enabled;
            @NonNull List<AdSlotEntry> urls = new ArrayList<>();
            @NonNull Integer count;
        }

        /**
         * Overrides equals and hashCode together, so two Quads with the same four values compare
         * equal and hash alike, which hash-based collections rely on.
         */
        static final class Quad {
            @NonNull Integer x;
            @NonNull Integer y;
            @NonNull Integer width;
            @NonNull Integer height;

            @Override
            public final int hashCode() {
                // Folds the fields with multipliers 23, 17 and 13 in int arithmetic, which wraps
                // silently on overflow; for x=1, y=2, width=3, height=4 it gives
                // ((1*23+2)*17+3)*13+4 = 5568. Unboxing throws NullPointerException if any field
                // is still null.
                return ((this.x * 23 + this.y) * 17 + this.width) * 13 + this.height;
            }

            @Override
            public final boolean equals(Object o) {
                // instanceof is false for null, so equals(null) returns false; the field
                // comparisons use Integer.equals, so this Quad's own fields must be non-null or
                // the call throws.
                if (!(o instanceof Quad)) return false;
                final Quad rhs = (Quad)o;
                return this.x.equals(rhs.x) && this.y.equals(rhs.y) &&
                        this.width.equals(rhs.width) && this.height.equals(rhs.height);
            }
        }

        /**
         * Wraps an optional Quad, so a present holder can still carry no quad.
         */
        static final class QuadHolder {
            @Nullable Quad quad;
        }

        /**
         * alignment starts as CENTER and bold as true, while maxLines and size start null.
         */
        static final class TextStyle {
            @NonNull String text;
            @NonNull String fontName;
            @NonNull String color;
            @NonNull TextAlign alignment = TextAlign.CENTER;
            @NonNull boolean bold = true;
            @Nullable Integer maxLines = null;
            @Nullable Integer size = null;
        }

        /**
         * Codes 1 through 3; fromCode(0) throws.
         */
        enum TextAlign {
            CENTER (1),
            START (2),
            END (3);

            final int code;

            TextAlign(int code) {
                this.code = code;
            }

            static TextAlign fromCode(final int code) throws UnknownValueException {
                for (final TextAlign pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(TextAlign.class, code);
            }
        }

        /**
         * Codes 1 through 7; fromCode(0) throws.
         */
        enum ItemType {
            TEXT (1),
            IMAGE (2),
            MOVIE (3),
            HTML (4),
            ANIMATED_IMAGE (5),
            PROGRESS_BAR (6),
            COUNT_CIRCLE (7);

            final int code;

            ItemType(int code) {
                this.code = code;
            }

            static ItemType fromCode(final int code) throws UnknownValueException {
                for (final ItemType pn: ItemType.values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(ItemType.class, code);
            }
        }

        /**
         * Has a slot for each kind of payload; collectUrls reads source, animation and pair
         * regardless of type, so an entry set in a slot that does not match type is still
         * gathered.
         */
        static final class ItemContent {
            @NonNull ItemType type;
            @Nullable TextStyle textStyle;
            @Nullable AdSlotEntry source;
            @Nullable QuadHolder quadHolder;
            @Nullable Sprite sprite;
            @Nullable AnimatedImage animation;
            @Nullable EntryPair pair;
            @Nullable StringSet strings;
        }

        /**
         * Codes 0 through 2, with ALWAYS at 0.
         */
        enum PlaybackCondition {
            ALWAYS (0),
            ONLY_WHEN_PLAYING (1),
            ONLY_WHEN_PAUSED (2);

            final int code;

            PlaybackCondition(int code) {
                this.code = code;
            }

            static PlaybackCondition fromCode(final int code) throws UnknownValueException {
                for (final PlaybackCondition pn: PlaybackCondition.values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(PlaybackCondition.class, code);
            }
        }

        /**
         * Codes 0 through 2, with ALWAYS at 0.
         */
        enum EnabledCondition {
            ALWAYS (0),
            ONLY_WHEN_ENABLED (1),
            ONLY_WHEN_DISABLED (2);

            final int code;

            EnabledCondition(int code) {
                this.code = code;
            }

            static EnabledCondition fromCode(final int code) throws UnknownValueException {
                for (final EnabledCondition pn : EnabledCondition.values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(EnabledCondition.class, code);
            }
        }

        /**
         * Both enum conditions start as ALWAYS, and timeCondition starts null.
         */
        static final class ItemCondition {
            @Nullable TimeCondition timeCondition;
            @NonNull EnabledCondition enabledCondition = EnabledCondition.ALWAYS;
            @NonNull PlaybackCondition playbackCondition = PlaybackCondition.ALWAYS;
        }

        /**
         * collectUrls dereferences content for each item, so it must be set; condition is
         * optional.
         */
        static final class AdItem {
            @NonNull ItemContent content;
            @NonNull Integer left;
            @NonNull Integer top;
            @NonNull Integer width;
            @NonNull Integer height;
            @NonNull Integer zIndex;
            @Nullable ItemCondition condition;
        }

        /**
         * items and clickAreas start empty; collectUrls iterates items without a null check, so
         * items must not be replaced with null.
         */
        static final class AdLayout {
            @NonNull Integer width;
            @NonNull Integer height;
            @NonNull List<AdItem> items = new ArrayList<>();
            @NonNull List<ClickArea> clickAreas = new ArrayList<>();
        }

        /**
         * Same shape as EndActions: optional view conditions and an optional action.
         */
        static final class StartActions {
            @Nullable ViewConditions conditions;
            @Nullable ActionInfo action;
        }

        static final class EndActions {
            @Nullable ViewConditions conditions;
            @Nullable ActionInfo action;
        }

        /**
         * urls starts empty; collectUrls adds the whole list for any content whose banner is set,
         * without checking it for null.
         */
        static final class BannerInfo {
            @Nullable ViewConditions conditions;
            @Nullable ActionInfo action;
            @NonNull Integer index;
            @Nullable String title;
            @NonNull String body;
            @NonNull String imageUrl;
            @NonNull String iconUrl;
            @NonNull String ctaText;
            @NonNull String packageName;
            @NonNull List<AdSlotEntry> urls = new ArrayList<>();
        }

        /**
         * urls is nullable and starts empty; collectUrls skips it when null.
         */
        static final class OverlayItem {
            @Nullable ViewConditions conditions;
            @Nullable ActionInfo action;
            @NonNull Integer width;
            @NonNull Integer height;
            @Nullable String text;
            @Nullable String url;
            @NonNull Integer left;
            @NonNull Integer top;
            @Nullable List<AdSlotEntry> urls = new ArrayList<>();
            @NonNull String name;
        }

        /**
         * Same fields as ActionBlock plus optional details, whose urls collectUrls does not read.
         */
        static final class ActionGroup {
            @Nullable ViewConditions conditions;
            @Nullable ActionInfo action;
            @Nullable TransitionSpec transition;
            @Nullable ItemDetails details;
        }

        static final class ActionBlock {
            @Nullable ViewConditions conditions;
            @Nullable ActionInfo action;
            @Nullable TransitionSpec transition;
        }

        /**
         * replayMode and promptMode are declared NonNull; imageInfo, sprite and size are optional,
         * and none of them is read by collectUrls.
         */
        static final class EndScreenConfig {
            @NonNull ReplayMode replayMode;
            @NonNull PromptMode promptMode;
            @Nullable ImageInfo imageInfo;
            @Nullable Sprite sprite;
            @Nullable SizeSpec size;
        }

        /**
         * Both corners start as NONE, so a new instance has no null fields.
         */
        static final class CornerSettings {
            @NonNull CornerPosition primaryCorner = CornerPosition.NONE;
            @NonNull CornerPosition secondaryCorner = CornerPosition.NONE;
        }

        /**
         * Codes 0 through 3, with NONE at 0; ViewConditions uses NONE as its starting value.
         */
        enum DisplayCondition {
            NONE (0),
            ALL_TIME (1),
            AFTER_VIEW_THROUGH (2),
            BEFORE_VIEW_THROUGH (3);

            final int code;

            DisplayCondition(final int code) {
                this.code = code;
            }

            static DisplayCondition fromCode(final int code) throws UnknownValueException {
                for (final DisplayCondition pn: values()) {
                    if (pn.code == code) {
                        return pn;
                    }
                }
                throw new UnknownValueException(DisplayCondition.class, code);
            }
        }
    }

    /**
     * index is a primitive int that starts at 0.
     */
    static final class ResourceTag {
        @NonNull String name;
        @NonNull int index;
    }

    /**
     * start and end are primitive longs that start at 0; nothing here checks that start does not
     * exceed end.
     */
    static final class TimeRange {
        @NonNull long start;
        @NonNull long end;
    }

    /**
     * All fields are final and set in the private constructor, so an entry never changes after
     * newEntry returns; it does not override equals, so two entries with the same url are distinct
     * objects to collections.
     */
    static final class AdSlotEntry {
        @NonNull final String url;
        @Nullable final String referrer;

        /**
         * Set to the same constant for every entry, independent of url and referrer.
         */
        final int flags;

        /**
         * Derived from referrer at construction; since referrer is final, the two cannot drift
         * apart.
         */
        final boolean hasReferrer;

        /**
         * Reachable only from Ad, through the newEntry factories.
         */
        private AdSlotEntry(@NonNull final String url,
                            @Nullable final String referrer) {
            this.url = url;
            this.referrer = referrer;
            this.flags = 1073741824;
            this.hasReferrer = referrer != null;
        }
    }

    /**
     * Codes 0 through 3, with REDIRECT_IN_BROWSER at 0 as Ad's starting redirectMode.
     */
    enum RedirectMode {
        REDIRECT_IN_BROWSER (0),
        REDIRECT_IN_WEBVIEW (1),
        BEACON (2),
        REDIRECT_TO_APP (3);

        final int code;

        RedirectMode(final int code) {
            this.code = code;
        }

        static RedirectMode fromCode(final int code) throws UnknownValueException {
            for (final RedirectMode pn: values()) {
                if (pn.code == code) {
                    return pn;
                }
            }
            throw new UnknownValueException(RedirectMode.class, code);
        }
    }

    /**
     * Codes 0 through 2 are stored in code; this enum has no fromCode, so it raises no
     * UnknownValueException.
     */
    enum FlagState {
        UNSPECIFIED (0), ENABLED (1), DISABLED (2);

        final int code;

        FlagState(final int code) {
            this.code = code;
        }
    }

    /**
     * A checked exception, so every fromCode caller must catch or declare it; the constructor
     * accepts only enum classes, which is what each fromCode passes.
     */
    static final class UnknownValueException extends Exception {
        UnknownValueException(final Class<? extends Enum<?>> clazz, int code) {
            // %d prints the code in decimal, so an unmatched TrackingEventType code of 0x14
            // appears as 20 in the message.
            super(String.format("Unknown %s: %d", clazz.getName(), code));
        }
    }
}
