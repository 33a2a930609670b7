/*
 * Base for composite validators that hold child validators built from a JSON array. Each child is
 * inflated with this list as its parent, and listener binding is passed down to every child.
 */
package cz.dorvezo.forms.validator;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class ValidatorList extends Validator {

	protected List<Validator> mChildren = null;

	protected ValidatorList(Json.Dict json) {
		super(json);
	}

	protected void inflateChildren(Json childrenJson) {
		Json.Array children = Types.asArray(childrenJson);
		if(children == null)
			throw new IllegalArgumentException(String.format(Locale.ROOT, "Invalid JSON type: %s", (childrenJson==null)? 0 : childrenJson.getType()));
		inflateChildren(children);
	}

	protected void inflateChildren(Json.Array jchildren) {
		mChildren = new ArrayList<>(jchildren.size());
		for (Json jchild : jchildren) {
			mChildren.add(Validator.inflate(this, jchild));
		}
	}

	@Override
	public void bindListeners(Set<Item.BindingListener> bindingEventListener) {
		super.bindListeners(bindingEventListener);
		// Iterates mChildren directly, so inflateChildren must have run before listeners are
		// bound.
		for (Validator c : mChildren) {
			c.bindListeners(bindingEventListener);
		}
	}

}
