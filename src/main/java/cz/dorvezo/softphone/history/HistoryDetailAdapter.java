/*
 * Binds a list of call events to the rows of a detail screen. Rows are inflated from
 * history_detail_row through the base class's inflater, filled from the call at the same position,
 * and counted by the size of the list.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.util.DateTimeFormatter;

import java.util.List;

/**
 * Rows of the call detail: one per call, with its date and time, its result and, for a call that
 * was talked, its length.
 */
public class HistoryDetailAdapter extends DetailActivityAdapter<HistoryDetailAdapter.CallHolder> {
	private final Context mContext;
	/**
	 * Held by reference, not copied. Row positions index it directly, so the count and the bound
	 * rows both come from this one list.
	 */
	private final List<CallEvent> mCalls;

	public HistoryDetailAdapter(@NonNull Context context, @NonNull List<CallEvent> calls) {
		super(context);
		mContext = context;
		mCalls = calls;
	}

	static class CallHolder extends RecyclerView.ViewHolder {
		final TextView time;
		final TextView result;
		final TextView duration;

		CallHolder(View view) {
			super(view);
			time = view.findViewById(R.id.call_time);
			result = view.findViewById(R.id.call_result);
			duration = view.findViewById(R.id.call_duration);
		}
	}

	@Override
	public CallHolder onCreateEntryViewHolder(ViewGroup parent) {
		return new CallHolder(mInflater.inflate(R.layout.history_detail_row, parent, false));
	}

	@Override
	protected void onBindEntryViewHolder(CallHolder holder, int position) {
		final CallEvent call = mCalls.get(position);
		// Formats the call's start in milliseconds with both date and time shown, in the device's
		// locale conventions.
		holder.time.setText(DateUtils.formatDateTime(mContext, call.getDate().getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		holder.result.setText(CallEvent.Result.toString(call.getResult()));
		// The duration is rounded to whole seconds before the check. For example, 0.4 rounds to 0
		// and the length is hidden, while 0.5 rounds to 1 and is shown.
		final int seconds = (int) Math.round(call.getDuration());
		// The text is cleared as well as hidden because holders are recycled. A row reused from a
		// talked call would otherwise keep that call's length.
		holder.duration.setText(seconds > 0 ? DateTimeFormatter.formatDuration(mContext, seconds) : "");
		holder.duration.setVisibility(seconds > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected int getEntriesCount() {
		return mCalls.size();
	}
}
