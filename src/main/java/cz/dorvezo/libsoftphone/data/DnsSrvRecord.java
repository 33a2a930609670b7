package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * One DNS SRV record of a query started with {@code Instance.DNS.querySrv}.
 */
public final class DnsSrvRecord {
    @JNI public String target;
    @JNI public int port;
    @JNI public int priority;
    @JNI public int weight;

    @JNI
    public DnsSrvRecord(String target, int port, int priority, int weight) {
        this.target = target;
        this.port = port;
        this.priority = priority;
        this.weight = weight;
    }
}
