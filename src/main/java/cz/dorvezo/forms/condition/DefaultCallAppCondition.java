/*
 * True when TelecomUtil reports this app as the call app; it binds to no items.
 */
package cz.dorvezo.forms.condition;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

public class DefaultCallAppCondition extends Condition {
    public DefaultCallAppCondition(Json.Dict graph) {
        super(graph);
    }

    @Override
    protected boolean evaluate() {
        return TelecomUtil.isCallApp();
    }

    @Override
    public void bind(Item item) {

    }
}
