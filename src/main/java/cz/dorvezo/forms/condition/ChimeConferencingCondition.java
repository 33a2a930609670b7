/*
 * True while ConferencingUtil reports Chime conferencing as enabled; it binds to no items, so its
 * value is only taken when load evaluates it.
 */
package cz.dorvezo.forms.condition;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.softphone.browser.jitsi.ConferencingUtil;

public class ChimeConferencingCondition extends Condition {
    public ChimeConferencingCondition(Json.Dict graph) {
        super(graph);
    }

    @Override
    protected boolean evaluate() {
        return ConferencingUtil.isChimeConferencingEnabled();
    }

    @Override
    public void bind(Item item) {

    }
}
