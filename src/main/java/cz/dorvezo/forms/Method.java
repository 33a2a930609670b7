package cz.dorvezo.forms;

import cz.dorvezo.ali.Json;

/**
 * Common base of the items that decide on a value rather than show one: conditions and
 * validators.
 */
public abstract class Method extends Item
{
	protected Method(Json.Dict json)
	{
		super(json);
	}
}
