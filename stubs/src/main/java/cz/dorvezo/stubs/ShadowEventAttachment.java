// Engine stand-in for cz.dorvezo.libsoftphone.event.EventAttachment (a file attached to a history event):
// id, content type, paths, status and names kept in the shadow; paths given with the %files% and
// %previews% placeholders come back as files under the app's files dir. An attachment that arrived from the
// network keeps where the network holds its content (source), which the engine downloads it from.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.event.EventAttachment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(EventAttachment.class)
public class ShadowEventAttachment extends ShadowPointer {
    long id = EventStore.newAttachmentId();
    String contentType;
    String contentPath;
    String description;
    String originalFilename;
    String localThumbnail;
    String networkThumbnail;
    int status = EventAttachment.Status.INITIAL;
    /** The network's copy of the content (a file: or http: URL); null for content made on this device. */
    String source;
    /** The size the network gave for that content; -1 when the size is that of the file here. */
    long sourceLength = -1;
    final Map<String, String> attributes = new LinkedHashMap<>();

    /** A change to the attachment of a stored event makes the event dirty. */
    private void touch() {
        ShadowEvent.touchOwner(realPointer);
    }

    @Implementation
    protected void construct(String contentName, String path) {
        contentType = contentName;
        contentPath = path;
        originalFilename = path == null ? null : new File(path).getName();
    }

    @Implementation
    protected File setLocalThumbnail(String path) {
        localThumbnail = path;
        touch();
        return EventStore.file(path);
    }

    @Implementation
    protected File setNetworkThumbnail(String path) {
        networkThumbnail = path;
        touch();
        return EventStore.file(path);
    }

    @Implementation
    protected long getId() {
        return id;
    }

    @Implementation
    protected String getDescription() {
        return description;
    }

    @Implementation
    protected void setDescription(String description) {
        this.description = description;
        touch();
    }

    @Implementation
    protected String getContentType() {
        return contentType;
    }

    @Implementation
    protected long getContentLength() {
        if (sourceLength >= 0)
            return sourceLength;
        File content = EventStore.file(contentPath);
        return content != null && content.isFile() ? content.length() : 0;
    }

    @Implementation
    protected File getContent() {
        return EventStore.file(contentPath);
    }

    @Implementation
    protected File getLocalThumbnail() {
        return EventStore.file(localThumbnail);
    }

    @Implementation
    protected File getNetworkThumbnail() {
        return EventStore.file(networkThumbnail);
    }

    @Implementation
    protected String getOriginalFilename() {
        return originalFilename;
    }

    @Implementation
    protected void setOriginalFilename(String filename) {
        originalFilename = filename;
        touch();
    }

    @Implementation
    protected String getAttribute(String name) {
        return attributes.get(name);
    }

    @Implementation
    protected int getStatus() {
        return status;
    }

    @Implementation
    protected void setStatus(int status) {
        this.status = status;
        touch();
    }

    @Implementation
    protected EventAttachment copyAsNew() {
        EventAttachment copy = ReflectionHelpers.callConstructor(EventAttachment.class);
        ShadowEventAttachment shadow = Shadow.extract(copy);
        shadow.contentType = contentType;
        shadow.contentPath = contentPath;
        shadow.description = description;
        shadow.originalFilename = originalFilename;
        shadow.localThumbnail = localThumbnail;
        shadow.networkThumbnail = networkThumbnail;
        shadow.attributes.putAll(attributes);
        return copy;
    }
}
