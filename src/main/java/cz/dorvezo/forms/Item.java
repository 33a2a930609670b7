package cz.dorvezo.forms;

import android.content.Context;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.reflect.PublicContextWrapper;
import cz.dorvezo.util.Types;

import java.util.Set;

/**
 * Common base of form items.
 *
 * <h2 id="attributes">Standard Attributes</h2>
 *
 * <span id="@id">
 * <div class="field"><span class="name">@id</span></div>
 * <div class="description">A string identifying the item.</div>
 * </span>
 *
 * <span id="type">
 * <div class="field"><span class="name">@</span></div>
 * <div class="description">A string containing the type name.</div>
 * </span>
 */
public abstract class Item extends PublicContextWrapper
{
	private static final Log LOG = new Log("Forms");
	/**
	 * One-element array holding null, passed in place of attributes when an item is given by name
	 * alone.
	 */
	private static final Object[] NULL_PARAM = { null };

	protected String mId;

	/**
	 * A dict is inflated by its "@" type, and a plain string is taken as the type name. Returns
	 * null for null JSON, a missing "@", any other JSON type, or a type the inflater does not
	 * know. Every case except null JSON is logged.
	 */
	public static Item inflate(Context context, Json json, Inflater<? extends Item> inflater)
	{
		if (json == null)
			return null;
		final Json.Dict dict = json.asDict();
		if (dict != null) {
			String type = Types.getString(dict.get(Item.Attributes._AT));
			if (type == null) {
				LOG.warning("Missing “@” attribute");
				return null;
			}
			Item item = inflater.inflate(context, type, dict);
			if (item != null)
				return item;
			LOG.warning("Unknown %s in “@” attribute: %s", inflater.getExtension(), type);
		}
		else {
			String name = json.asString();
			if (name == null) {
				LOG.warning("Unexpected JSON type: %d", json.getType());
				return null;
			}
			Item item = inflater.inflate(context, name, NULL_PARAM);
			if (item != null)
				return item;
			LOG.warning("Unknown %s: %s", inflater.getExtension(), name);
		}
		return null;
	}

	public static Log createLog(Class<?> scope)
	{
		return LOG.scopedFor(scope);
	}

	public static Log createLog(String scope)
	{
		return LOG.scopedFor(scope);
	}

	protected Item(Json.Dict json)
	{
		super();
		// Without JSON, mId stays null.
		if (json != null) {
			mId = Types.getString(json.get(Attributes._AT_ID));
		}
	}

	public interface Listener
	{
	}

	/**
	 * Collects itself in the given set if it is an instance of {@link BindingListener}. Redefine
	 * to exhaustively collect listeners. The listeners usually needs bindListeners() called before
	 * they become fully functional.
	 * @param set The set of all listeners that are contained including self.
	 */
	public void collectListeners(Set<BindingListener> set)
	{
		if (this instanceof BindingListener)
			set.add((BindingListener) this);
	}

	public interface BindingListener extends Listener
	{
		public void bind(Item dispatcher);
	}

	/**
	 * Calls bind() for each item in {@link #collectListeners(Set)} set.
	 * @param set A set of all listeners.
	 */
	public void bindListeners(Set<BindingListener> set)
	{
		// Every collected listener is bound with this item as its dispatcher, including this item
		// if it collected itself.
		for (BindingListener listener : set) {
			listener.bind(this);
		}
	}

	/**
	 * Does nothing by default, so subclasses that dispatch events override it.
	 */
	public void bindListener(Listener listener)
	{
	}

	public void unbindListener(Listener listener)
	{
	}

	public String getId()
	{
		return mId;
	}

	public static class Attributes
	{
		public static final String _AT_ID = "@id";
		public static final String _AT = "@";
	}
}
