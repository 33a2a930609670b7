/*
 * Engine stand-in (not the real engine): what a configuration backup holds, for
 * ShadowSoftphoneGuiContext's encryptConfigurations and restoreDecryptedConfigurations. The items are
 * written as plain XML: AppConfiguration the preferences that are set and the accounts with the default
 * one, QuickDial the quick-dial list, EventHistory the stored calls and messages with their streams
 * (their files are not included). A restore replaces each item that the backup holds with its content.
 */
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.BackupItem;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class Backup {
    private Backup() {
    }

    /** The chosen items, each an element named after it. */
    static Xml write(BackupItem[] items) {
        Xml backup = new Xml("backup");
        for (BackupItem item : items) {
            Xml part = backup.createChild(item.name());
            if (item == BackupItem.AppConfiguration) {
                Xml prefs = part.createChild("prefs");
                for (Map.Entry<String, String> pref : ShadowPreferences.storedAsText().entrySet())
                    prefs.createChild("pref", pref.getValue()).setAttribute("name", pref.getKey());
                Xml accounts = part.createChild("accounts");
                if (Instance.Registration.getDefaultAccountId() != null)
                    accounts.setAttribute("default", Instance.Registration.getDefaultAccountId());
                for (int i = 0; i < Instance.Registration.getAccountCount(); i++)
                    accounts.copyChild(Instance.Registration.getAccount(i).getXml());
            } else if (item == BackupItem.QuickDial) {
                QuickDialStorage storage = new QuickDialStorage();
                for (int i = 0; i < storage.getItemCount(); i++)
                    part.copyChild(storage.getItem(i).getXml());
            } else {
                for (EventStream stream : EventStore.streams.values())
                    if (EventStore.isSaved(EventStore.shadow(stream).status))
                        writeStream(part.createChild("stream"), stream);
                for (Event event : EventStore.events.values())
                    writeEvent(part.createChild("event"), EventStore.shadow(event));
            }
        }
        return backup;
    }

    /** Puts back each item that the backup holds. */
    static void restore(Xml backup) {
        Xml config = backup.getChild(BackupItem.AppConfiguration.name());
        if (config != null) {
            SoftphoneGuiContext context = SoftphoneGuiContext.instance();
            List<String> names = new ArrayList<>(ShadowPreferences.storedAsText().keySet());
            for (Xml pref : children(config.getChild("prefs"))) {
                names.remove(pref.getAttribute("name"));
                ShadowGroundwireApplication.setPreference(context, pref.getAttribute("name"), pref.getValue() == null ? "" : pref.getValue());
            }
            for (String name : names)
                ReflectionHelpers.callInstanceMethod(Preferences.class, context, "resetValue",
                        ClassParameter.from(String.class, name));
            for (String id : Instance.Registration.getAccounts())
                Instance.Registration.deleteAccount(id);
            for (Xml account : children(config.getChild("accounts")))
                Instance.Registration.saveAccount(new AccountXml(account.clone()));
            if (config.getChild("accounts") != null)
                Instance.Registration.setDefaultAccount(config.getChild("accounts").getAttribute("default"));
        }
        Xml quickDial = backup.getChild(BackupItem.QuickDial.name());
        if (quickDial != null) {
            QuickDialStorage storage = new QuickDialStorage();
            while (storage.getItemCount() > 0)
                storage.deleteItem(storage.getItem(0).getId());
            for (Xml saved : children(quickDial)) {
                QuickDialItem item = new QuickDialItem(MergeableNodeAttributes.gui());
                item.mergeValue(saved, MergeableNodeAttributes.gui());
                item.setId(saved.getAttribute("id"));
                storage.mergeItem(item);
            }
            storage.save();
        }
        Xml history = backup.getChild(BackupItem.EventHistory.name());
        if (history != null) {
            EventStore.removeAll();
            List<Event> restored = new ArrayList<>();
            for (Xml saved : children(history)) {
                if ("stream".equals(saved.getName()))
                    readStream(saved);
                else
                    restored.add(readEvent(saved));
            }
            EventStore.changed(restored, null, null);
        }
    }

    private static List<Xml> children(Xml xml) {
        Xml[] children = xml == null ? null : xml.getChildren();
        return children == null ? Collections.emptyList() : Arrays.asList(children);
    }

    private static void writeStream(Xml xml, EventStream stream) {
        xml.setAttribute("key", stream.key);
        for (StreamParty party : EventStore.shadow(stream).parties) {
            Xml p = xml.createChild("party", party.getCurrentOriginalTransportUri());
            if (party.displayName != null)
                p.setAttribute("name", party.displayName);
        }
    }

    private static void readStream(Xml xml) {
        EventStream stream = EventStore.stream(xml.getAttribute("key"));
        for (Xml p : children(xml)) {
            StreamParty party = new StreamParty(p.getValue());
            party.displayName = p.getAttribute("name");
            EventStore.shadow(stream).parties.add(party);
        }
        EventStore.saveQuietly(stream);
    }

    private static void writeEvent(Xml xml, ShadowEvent event) {
        boolean call = event instanceof ShadowCallEvent;
        xml.setAttribute("call", String.valueOf(call));
        xml.setAttribute("stream", event.streamKey);
        xml.setAttribute("direction", String.valueOf(event.direction));
        xml.setAttribute("sender", event.sender);
        xml.setAttribute("account", event.account);
        xml.setAttribute("time", String.valueOf(event.timestamp.value));
        xml.setAttribute("result", String.valueOf(call ? ((ShadowCallEvent) event).result : ((ShadowMessageEvent) event).result));
        xml.setAttribute("kind", String.valueOf(call ? ((ShadowCallEvent) event).type : ((ShadowMessageEvent) event).subtype));
        for (Map.Entry<String, String> a : event.attributes.entrySet())
            xml.createChild("attribute", a.getValue()).setAttribute("name", a.getKey());
        for (RemoteUser user : event.remoteUsers) {
            ShadowRemoteUser shadow = Shadow.extract(user);
            Xml u = xml.createChild("user", shadow.transportUri);
            if (shadow.displayName != null)
                u.setAttribute("name", shadow.displayName);
        }
    }

    private static Event readEvent(Xml xml) {
        boolean call = Boolean.parseBoolean(xml.getAttribute("call"));
        Event event = ReflectionHelpers.callConstructor(call ? CallEvent.class : MessageEvent.class,
                ClassParameter.from(Void.class, null));
        ShadowEvent shadow = EventStore.shadow(event);
        shadow.streamKey = xml.getAttribute("stream");
        shadow.direction = Integer.parseInt(xml.getAttribute("direction"));
        shadow.sender = xml.getAttribute("sender");
        shadow.account = xml.getAttribute("account");
        shadow.timestamp = new Timestamp(Double.parseDouble(xml.getAttribute("time")));
        shadow.timestampSet = true;
        int result = Integer.parseInt(xml.getAttribute("result"));
        int kind = Integer.parseInt(xml.getAttribute("kind"));
        if (call) {
            ((ShadowCallEvent) shadow).result = result;
            ((ShadowCallEvent) shadow).type = kind;
        } else {
            ((ShadowMessageEvent) shadow).result = result;
            ((ShadowMessageEvent) shadow).subtype = kind;
        }
        for (Xml child : children(xml)) {
            if ("attribute".equals(child.getName())) {
                shadow.attributes.put(child.getAttribute("name"), child.getValue());
            } else {
                RemoteUser user = new RemoteUser();
                ShadowRemoteUser u = Shadow.extract(user);
                u.transportUri = child.getValue();
                u.displayName = child.getAttribute("name");
                shadow.add(user);
            }
        }
        EventStore.store(event);
        return event;
    }
}
