package cz.dorvezo.softphone.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * List of a detail screen: an optional header row followed by the entries of the subclass.
 *
 * @param <VH> view holder of the entry rows
 */
public abstract class DetailActivityAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ENTRY = 1;

	protected final LayoutInflater mInflater;
	@Nullable
	private View mHeaderView;
	private int mHeaderViewType = TYPE_HEADER;

	public DetailActivityAdapter(@NonNull Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setHeaderView(@Nullable View headerView) {
		if (headerView != mHeaderView) {
			// A new view type keeps a holder of the previous header view from being reused.
			mHeaderViewType--;
		}
		mHeaderView = headerView;
		notifyDataSetChanged();
	}

	public abstract VH onCreateEntryViewHolder(ViewGroup parent);

	protected abstract void onBindEntryViewHolder(VH holder, int position);

	protected abstract int getEntriesCount();

	private int headerCount() {
		return mHeaderView != null ? 1 : 0;
	}

	@Override
	public int getItemViewType(int position) {
		return position < headerCount() ? mHeaderViewType : TYPE_ENTRY;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == mHeaderViewType) {
			return new RecyclerView.ViewHolder(mHeaderView) {
			};
		}
		return onCreateEntryViewHolder(parent);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == TYPE_ENTRY) {
			// Entry positions start at 0 after the header.
			onBindEntryViewHolder((VH) holder, position - headerCount());
		}
	}

	@Override
	public int getItemCount() {
		return headerCount() + getEntriesCount();
	}
}
