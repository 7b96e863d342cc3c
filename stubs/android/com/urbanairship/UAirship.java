/*
 * Stand-in for the Airship push SDK (a push service, not rebuilt here). It keeps the tags the app
 * adds and gives this install one channel id; nothing is sent anywhere.
 */
package com.urbanairship;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class UAirship {

    private static final UAirship INSTANCE = new UAirship();

    private final PushManager pushManager = new PushManager();

    public static UAirship shared() {
        return INSTANCE;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public static class PushManager {
        private final Set<String> tags = new LinkedHashSet<>();
        private final String channelId = UUID.randomUUID().toString();
        private boolean userNotificationsEnabled;

        public void setUserNotificationsEnabled(boolean enabled) {
            userNotificationsEnabled = enabled;
        }

        public String getChannelId() {
            return channelId;
        }

        public synchronized Set<String> getTags() {
            return Collections.unmodifiableSet(new LinkedHashSet<>(tags));
        }

        public TagEditor editTags() {
            return new TagEditor(this);
        }
    }

    /** Collects tags and adds them to the push manager's set on apply(). */
    public static class TagEditor {
        private final PushManager owner;
        private final Set<String> toAdd = new LinkedHashSet<>();

        TagEditor(PushManager owner) {
            this.owner = owner;
        }

        public TagEditor addTag(String tag) {
            toAdd.add(tag);
            return this;
        }

        public void apply() {
            synchronized (owner) {
                owner.tags.addAll(toAdd);
            }
        }
    }
}
