/*
 * Converts a JSON status dictionary into a SecurityStatus tree with optional audio and video
 * streams, each holding an active flag, cipher suite, state, key exchange and ZRTP details. Each
 * nested object is allocated only when its key is present, so absent sections stay null. Absent
 * scalars get whatever the Types helpers return for a missing value. parse returns null for null
 * input.
 */
package cz.dorvezo.softphone.util;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.util.Types;

public class SecurityStatusParser {
    public SecurityStatus parse(Json json) {
        SecurityStatus result = null;
        if (json != null) {
            Json.Dict dict = json.asDict();
            result = new SecurityStatus();
            initAudio(result, dict.get("audio"));
            initVideo(result, dict.get("video"));
        }
        return result;
    }

    /**
     * Audio and video both go through initStream, so each stream parses the same keys.
     */
    private void initAudio(SecurityStatus result, Json audio) {
        if (audio != null) {
            Json.Dict dict = audio.asDict();
            result.audio = new SecurityStatus.Stream();
            initStream(result.audio, dict);
        }
    }

    private void initVideo(SecurityStatus result, Json video) {
        if (video != null) {
            Json.Dict dict = video.asDict();
            result.video = new SecurityStatus.Stream();
            initStream(result.video, dict);
        }
    }

    /**
     * Reads the stream keys in a fixed order. Each sub-initializer checks for its own missing key,
     * so a stream dictionary may omit any of them.
     */
    private void initStream(SecurityStatus.Stream result, Json.Dict dict) {
        result.active = Types.getBool(dict.get("active"));
        initCipherSuite(result, dict.get("cipherSuite"));
        initState(result, dict.get("state"));
        initKeyExchange(result, dict.get("keyExchange"));
        initZrtp(result, dict.get("zrtp"));
    }

    private void initCipherSuite(SecurityStatus.Stream result, Json cipherSuite) {
        if (cipherSuite != null) {
            Json.Dict dict = cipherSuite.asDict();
            result.cipherSuite = new SecurityStatus.CipherSuite();
            result.cipherSuite.name = Types.getString(dict.get("name"));
            result.cipherSuite.description = Types.getString(dict.get("description"));
        }
    }

    /**
     * Only the three listed names are recognised; any other string, or a null from asString,
     * leaves state unchanged.
     */
    private void initState(SecurityStatus.Stream stream, Json state) {
        if (state != null) {
            String st = state.asString();
            if (st == null) return;
            switch (st) {
                case "KeyExchange":
                    stream.state = SecurityStatus.State.KeyExchange;
                    break;
                case "Unencrypted":
                    stream.state = SecurityStatus.State.Unencrypted;
                    break;
                case "Encrypted":
                    stream.state = SecurityStatus.State.Encrypted;
                    break;
            }
        }
    }

    /**
     * Names match case-sensitively, so "zrtp" sets nothing; only None, ZRTP, SDES and DTLS are
     * mapped.
     */
    private void initKeyExchange(SecurityStatus.Stream stream, Json keyExchange) {
        if (keyExchange != null) {
            String exchange = keyExchange.asString();
            if (exchange == null) return;
            switch (exchange) {
                case "None":
                    stream.keyExchange = SecurityStatus.KeyExchange.None;
                    break;
                case "ZRTP":
                    stream.keyExchange = SecurityStatus.KeyExchange.ZRTP;
                    break;
                case "SDES":
                    stream.keyExchange = SecurityStatus.KeyExchange.SDES;
                    break;
                case "DTLS":
                    stream.keyExchange = SecurityStatus.KeyExchange.DTLS;
                    break;
            }
        }
    }

    /**
     * stream.zrtp must exist before initCache runs, because initCache stores its cache object
     * inside it.
     */
    private void initZrtp(SecurityStatus.Stream stream, Json zrtp) {
        if (zrtp != null) {
            stream.zrtp = new SecurityStatus.ZRTP();
            Json.Dict dict = zrtp.asDict();
            initCache(stream, dict.get("cache"));

            stream.zrtp.confirmInfoFromMitmSas = Types.getString(dict.get("confirmInfoFromMitmSas"));
            stream.zrtp.confirmInfoSas = Types.getString(dict.get("confirmInfoSas"));
            stream.zrtp.confirmInfoFromMitmValid = Types.getBool(dict.get("confirmInfoFromMitmValid"));
            stream.zrtp.confirmInfoValid = Types.getBool(dict.get("confirmInfoValid"));
            stream.zrtp.mitm = Types.getBool(dict.get("mitm"));
            stream.zrtp.pbxEnrollment = Types.getBool(dict.get("pbxEnrollment"));
            stream.zrtp.remoteZid = Types.getString(dict.get("remoteZid"));
        }
    }

    /**
     * flags is stored as a raw integer; its bits are not interpreted here.
     */
    private void initCache(SecurityStatus.Stream stream, Json cache) {
        if (cache != null) {
            stream.zrtp.cache = new SecurityStatus.ZRTP.Cache();
            Json.Dict dict = cache.asDict();
            stream.zrtp.cache.mismatch = Types.getBool(dict.get("mismatch"));
            stream.zrtp.cache.flags = Types.getInt(dict.get("flags"));
        }
    }
}
