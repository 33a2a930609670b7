/*
 * Builds an in-memory tree of form items from the form definitions returned by Theme, parcels it
 * for Android, and answers lookups and path queries over it. The constructor walks the root form's
 * JSON breadth-first and recurses into every subform an item's action names, so the whole tree
 * exists before any query runs. findNode searches by key, and getPathBetweenNodes compares two
 * nodes' ancestor chains to find where they diverge. Each node keeps a parent link that parceling
 * never writes; the parcel constructor of FormTreeNode rebuilds it from the child list.
 */
package cz.dorvezo.forms;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class FormTree implements Parcelable
{
	public static final Creator<FormTree> CREATOR = new Creator<FormTree>()
	{
		@Override
		public FormTree createFromParcel(Parcel parcel)
		{
			return new FormTree(parcel);
		}

		@Override
		public FormTree[] newArray(int i)
		{
			return new FormTree[i];
		}
	};

	/**
	 * Result of getPathBetweenNodes: mPathToSplitNode climbs from the first node's parent up
	 * toward the split node, and mPathFromSplitNode descends from below the split node to the
	 * second node's parent; neither list holds the split node itself.
	 */
	public class Path
	{
		List<FormTreeNode> mPathFromSplitNode;
		List<FormTreeNode> mPathToSplitNode;
		FormTreeNode mSplitNode;

		/**
		 * Used when both nodes share a parent, so both side lists are empty and the shared parent
		 * is the split node.
		 */
		public Path(FormTreeNode splitNode)
		{
			mPathFromSplitNode = new ArrayList<>();
			this.mSplitNode = splitNode;
			mPathToSplitNode = new ArrayList<>();
		}

		public Path(List<FormTreeNode> pathToSplitNode, FormTreeNode splitNode, List<FormTreeNode> pathFromSplitNode)
		{
			this.mPathToSplitNode = pathToSplitNode;
			this.mSplitNode = splitNode;
			this.mPathFromSplitNode = pathFromSplitNode;
		}

		public List<FormTreeNode> getPathToSplitNode()
		{
			return mPathToSplitNode;
		}

		public FormTreeNode getSplitNode()
		{
			return mSplitNode;
		}

		public List<FormTreeNode> getPathFromSplitNode()
		{
			return mPathFromSplitNode;
		}
	}

	private FormTreeNode mRoot;

	public FormTree(String formName, String rootFormTitle)
	{
		mRoot = new FormTreeNode(formName, rootFormTitle);
		initFormTree(formName, mRoot);
	}

	/**
	 * Breadth-first search by key that returns the first match, or null once the queue empties;
	 * the root and all its direct children are enqueued, whatever their flags.
	 */
	public FormTreeNode findNode(String name)
	{
		LinkedList<FormTreeNode> queue = new LinkedList<>();
		queue.add(mRoot);
		queue.addAll(mRoot.mChildren);

		FormTreeNode current;
		FormTreeNode found = null;
		boolean done = false;
		while (!done) {
			current = queue.poll();
			if (current == null)
				return null;
			if (name.equals(current.mKey)) {
				found = current;
				done = true;
			}
			// Only nodes built from an action carry mIsSubform, so the search descends into
			// subform nodes and never into plain leaves.
			if (current.mIsSubform)
				queue.addAll(current.mChildren);
		}
		return found;
	}

	/**
	 * Collects ancestors nearest-first, ending at the node whose parent is null; for a node under
	 * A under root R the result is [A, R].
	 */
	private List<FormTreeNode> getPathToRoot(FormTreeNode node)
	{
		List<FormTreeNode> pathToRoot = new ArrayList<>();
		FormTreeNode nextNode;
		do {
			nextNode = node.mParent;
			pathToRoot.add(node.mParent);
			node = node.mParent;
		} while (nextNode.mParent != null);
		return pathToRoot;
	}

	public FormTreeNode getRoot()
	{
		return mRoot;
	}

	public Path getPathBetweenNodes(FormTreeNode node1, FormTreeNode node2)
	{
		// FormTreeNode.equals compares content rather than identity, so parents with equal titles,
		// keys, flags and children also count as the same parent here.
		if (node1.mParent.equals(node2.mParent))
			return new Path(node2.mParent);

		List<FormTreeNode> pathListNode1 = getPathToRoot(node1);
		List<FormTreeNode> pathListNode2 = getPathToRoot(node2);

		FormTreeNode splitNode = null;

		int index1 = pathListNode1.size() - 1;
		int index2 = pathListNode2.size() - 1;

		boolean checkSplit = true;
		// Removes the shared tail of both ancestor lists from the root end; the last equal entry
		// removed becomes the split node. Example: [A, R] and [B, R] match on R, leaving [A] and
		// [B] with split node R.
		while (!pathListNode2.isEmpty() && !pathListNode1.isEmpty() && checkSplit) {
			if (pathListNode1.get(index1).equals(pathListNode2.get(index2))) {
				splitNode = pathListNode1.get(index1);
				pathListNode1.remove(index1);
				pathListNode2.remove(index2);
				index1--;
				index2--;
			}
			else
				checkSplit = false;
		}

		List<FormTreeNode> path1 = new ArrayList<>();
		List<FormTreeNode> path2 = new ArrayList<>();

		//rearrange path1
		for (int i = 0; i <= index1; i++)
			path1.add(pathListNode1.get(i));

		//rearrange path2
		for (int i = 0; i <= index2; i++)
			path2.add(pathListNode2.get(i));

		// Reversed so the second side reads from the split node downward toward node2.
		Collections.reverse(path2);

		return new Path(path1, splitNode, path2);
	}

	private void initFormTree(String formName, FormTreeNode rootNode)
	{
		// An unknown form name leaves the node without children.
		Json json = Theme.getForm(formName);

		if (json == null)
			return;

		LinkedList<Json> queue = new LinkedList<>(json.asArray());

		//BFS algorithm to find all nodes connect with root
		while (!queue.isEmpty()) {
			Json.Dict current = queue.poll().asDict();
			if (current == null)
				continue;

			String type = Theme.getString(current.get(Item.Attributes._AT));
			if (type == null)
				continue;

			// A group adds no node of its own: its items join the same queue and become children
			// of rootNode.
			if (type.equals("group")) {
				Json.Array items = Types.asArray(current.get("items"));
				if (items != null)
					queue.addAll(items);
				continue;
			}

			String title = Types.asString(current.get("title"));
			Json.Dict action = Types.asDict(current.get("action"));
			// An item with an action becomes a subform-flagged node whose key is the action's
			// subform name, or its type when no name is given; only a named subform marks rootNode
			// and is expanded recursively.
			if (action != null) {
				FormTreeNode formTreeNode = new FormTreeNode(title);

				String subformName = Theme.getString(action.get("name"));
				if (subformName == null)
					formTreeNode.setKey(Theme.getString(action.get("type")));
				else {
					rootNode.mContainsSubform = true;
					formTreeNode.setKey(subformName);
					initFormTree(subformName, formTreeNode);
				}
				rootNode.addChild(formTreeNode);
			}
			else
				rootNode.addChild(Types.asString(current.get("key")), title);
		}
	}

	public static boolean pathExists(List<FormTreeNode> path)
	{
		return path != null && !path.isEmpty();
	}

	/**
	 * Joins the titles with " » "; a null path gives an empty string.
	 */
	public static String pathToString(List<FormTreeNode> path)
	{
		if (path == null)
			return "";

		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < path.size(); i++) {
			builder.append(path.get(i).getTitleString());
			if (i < path.size() - 1)
				builder.append(" » ");
		}

		return builder.toString();
	}

	public static class FormTreeNode implements Parcelable
	{
		public static final Creator<FormTreeNode> CREATOR = new Creator<FormTreeNode>()
		{
			@Override
			public FormTreeNode createFromParcel(Parcel parcel)
			{
				return new FormTreeNode(parcel);
			}

			@Override
			public FormTreeNode[] newArray(int i)
			{
				return new FormTreeNode[i];
			}
		};

		private String mTitle;
		private String mKey;
		/**
		 * Boxed flags start false so that writeToParcel can unbox them without a null check.
		 */
		private Boolean mIsSubform = false;
		private Boolean mContainsSubform = false;
		private FormTreeNode mParent;
		private List<FormTreeNode> mChildren = new LinkedList<>();

		/**
		 * Fields are read in the order writeToParcel writes them; children are read recursively.
		 */
		private FormTreeNode(Parcel parcel)
		{
			mTitle = parcel.readString();
			mKey = parcel.readString();
			mIsSubform = parcel.readByte() != 0;
			mContainsSubform = parcel.readByte() != 0;
			int size = parcel.readInt();

			mChildren = new LinkedList<>();
			for (int i = 0; i < size; i++) {
				FormTreeNode formTreeNode = parcel.readParcelable(FormTreeNode.class.getClassLoader());
				// The parent link is not parceled, so it is restored here; an unparceled root has
				// a null parent.
				formTreeNode.mParent = this;
				mChildren.add(formTreeNode);
			}
		}

		FormTreeNode(String key, String title)
		{
			mKey = key;
			mTitle = title;
		}

		FormTreeNode(String title)
		{
			this(null, title);
			mIsSubform = true;
		}

		void addChild(String key, String title)
		{
			addChild(new FormTreeNode(key, title));
		}

		void addChild(FormTreeNode node)
		{
			node.mParent = this;
			mChildren.add(node);
		}

		public String getTitleString()
		{
			if (mTitle == null)
				return null;
			// A title made only of digits is taken as an Android string resource id; a missing
			// resource or an unparsable number falls back to the raw title, and other titles are
			// looked up through Theme.
			if (TextUtils.isDigitsOnly(mTitle)) {
				try {
					return AndroidUtil.getResources().getString(Integer.parseInt(mTitle));
				}
				catch (Resources.NotFoundException | NumberFormatException e) {
					return mTitle;
				}
			}
			else
				return Theme.getString(mTitle);
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (!(o instanceof FormTreeNode))
				return false;
			FormTreeNode node = (FormTreeNode) o;
			// The comparison includes children, so it recurses down the subtree but leaves out
			// mParent, which avoids cycling back up.
			return Objects.equals(mTitle, node.mTitle) &&
					Objects.equals(mKey, node.mKey) &&
					Objects.equals(mIsSubform, node.mIsSubform) &&
					Objects.equals(mContainsSubform, node.mContainsSubform) &&
					Objects.equals(mChildren, node.mChildren);
		}

		@Override
		public int hashCode()
		{
			// Uses the same fields as equals, with the usual 31 multiplier, so equal subtrees hash
			// alike.
			int result = mTitle != null ? mTitle.hashCode() : 0;
			result = 31 * result + (mKey != null ? mKey.hashCode() : 0);
			result = 31 * result + (mIsSubform != null ? mIsSubform.hashCode() : 0);
			result = 31 * result + (mContainsSubform != null ? mContainsSubform.hashCode() : 0);
			result = 31 * result + (mChildren != null ? mChildren.hashCode() : 0);
			return result;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		/**
		 * The write order must match the parcel constructor field by field.
		 */
		@Override
		public void writeToParcel(Parcel parcel, int i)
		{
			parcel.writeString(mTitle);
			parcel.writeString(mKey);
			parcel.writeByte((byte) (mIsSubform ? 1 : 0));
			parcel.writeByte((byte) (mContainsSubform ? 1 : 0));
			parcel.writeInt(mChildren.size());
			for (FormTreeNode child : mChildren)
				parcel.writeParcelable(child, i);
		}

		public List<FormTreeNode> getChildren()
		{
			return mChildren;
		}

		public void setKey(String key)
		{
			mKey = key;
		}

		public void setTitle(String title)
		{
			mTitle = title;
		}
	}

	private FormTree(Parcel parcel)
	{
		// Reading the root rebuilds the whole subtree recursively without touching Theme again.
		mRoot = parcel.readParcelable(FormTreeNode.class.getClassLoader());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i)
	{
		parcel.writeParcelable(mRoot, i);
	}
}
