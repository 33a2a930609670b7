package cz.dorvezo.forms;

import cz.dorvezo.ali.Json;
import cz.dorvezo.reflect.JsonInflater;

/**
 * Inflates form items by type name: the type "input" of a {@code Widget} inflater gives the class
 * {@code cz.dorvezo.forms.widget.InputWidget}, built through its public constructor taking the
 * item's {@link Json.Dict} (null when the item is given by name alone).
 *
 * @param <T> The base class of the items, whose package and simple name build the class names
 */
public class Inflater<T> extends JsonInflater<T>
{
	private static final Class<?>[] CONSTRUCTOR_ARGS = { Json.Dict.class };

	public Inflater(Class<T> parentClass)
	{
		super(parentClass, CONSTRUCTOR_ARGS);
	}
}
