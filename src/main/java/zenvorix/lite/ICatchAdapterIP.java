/*
 * Adapts a list of maps into rows of name and port, each with a checkbox, where tapping a row
 * makes that entry the single selection. The checkbox state lives in mState, keyed by each item's
 * ID value. Each click marks the tapped ID checked, unchecks the previously selected ID and
 * redraws the list. The click also stores the tapped host and port, which callers read back
 * through getIPSelection and getPortSelection.
 */
package zenvorix.lite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICatchAdapterIP extends SimpleAdapter {
	/**
	 * The constructor seeds keys 0 to size-1 with true, so every row shows as checked until the
	 * first click.
	 */
	HashMap<Integer, Boolean> mState = new HashMap<Integer, Boolean>();
	
	private List<? extends Map<String, ?>> mList;
	private Context mContext;
	
	private String m_sSelection = "";
	/**
	 * Defaults to 80 and to an empty host until a row is clicked.
	 */
	private int m_nSelectionPort = 80;
	/**
	 * A value of -1 means nothing is selected yet, so the first click has no earlier entry to
	 * uncheck.
	 */
	private int m_nSelection = -1;
	
	public static final String NAME = "ipName";
	public static final String PORT = "ipPort";
	public static final String TYPE = "ipType";
	public static final String ID = "ipId";
	
	public ICatchAdapterIP(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
	{
		super(context, data, resource, from, to);	

		mList = data;
		mContext = context;
		
		for (int i = 0; i < mList.size(); i++)
			mState.put(i, true);

		notifyDataSetChanged();
	}

	void addItem(int nPos)
	{
		mState.put(nPos, false);
	}
	
	/**
	 * Returns true on the first item whose NAME equals sItem, and false for an empty list; sItem
	 * must be non-null because equals is called on it.
	 */
	boolean isDuplicates(String sItem)
	{
		boolean bFound = false;
		for (int count = 0; count < this.getCount(); count++)
		{
			String name = (String)(((HashMap<String, Object>)this.getItem(count)).get(NAME));
			if (sItem.equals(name))
			{
				bFound = true;
				break;
			}
		}
		return bFound;
	}
	
	public String getIPSelection() 
	{
		return m_sSelection;
	}

	public int getPortSelection() 
	{
		return m_nSelectionPort;
	}
	
	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (row == null)
			row = inflater.inflate(R.layout.listview_row_ip, null);

		HashMap<String, Object> item = (HashMap<String, Object>)getItem(position);
		
		final int id = (Integer)item.get(ID);

		TextView name = (TextView)row.findViewById(R.id.ip_name);
		// For example, NAME "cam1", PORT 80 and TYPE "DVR" give "cam1:80 DVR/NVR"; any other TYPE
		// gives "cam1:80 IP Camera".
		name.setText((item.get(TYPE).toString() != null && item.get(TYPE).toString().equals("DVR"))
				? new StringBuilder(item.get(NAME).toString()).append(":").append(item.get(PORT).toString()).append(" DVR/NVR").toString()
				: new StringBuilder(item.get(NAME).toString()).append(":").append(item.get(PORT).toString()).append(" IP Camera").toString());
		
		CheckBox check = (CheckBox)row.findViewById(R.id.ip_checked);
		if (check != null)
			check.setClickable(false);
		
		// The state is applied only when the map has more entries than id; otherwise a recycled
		// row keeps its previous check state.
		if (check != null && mState.size() > id)
			check.setChecked(mState.get(id));
		
		row.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				int id = (Integer)mList.get(position).get(ID);
				mState.put(id, true);
				// Clicking the already selected row leaves it checked instead of toggling it off.
				if (-1 != m_nSelection && m_nSelection != id)
					mState.put(m_nSelection, false);
				
				notifyDataSetChanged();
				
				m_nSelection = id;
				m_sSelection = (String)mList.get(position).get(NAME);
				// PORT must be stored as an Integer in the item map for this cast to succeed.
				m_nSelectionPort = (Integer)mList.get(position).get(PORT);
			}
			
		});
		
		return row;
	}
}
