/*
 * True only when Instance.Settings has an addon id for Addon.ZRTP and reports that addon as
 * enabled. A null id gives false without checking whether it is enabled. It binds to no items.
 */
package cz.dorvezo.forms.condition;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;

public class ZrtpCondition extends Condition {
    public ZrtpCondition(Json.Dict graph) {
        super(graph);
    }

    @Override
    protected boolean evaluate() {
        final String addonId = Instance.Settings.getAddonId(Addon.ZRTP);
        return addonId != null && Instance.Settings.isAddonEnabled(addonId);
    }

    @Override
    public void bind(Item item) {

    }
}
