/*
 * Shows a paged list of user reviews for one game, identified by the "gnid" extra of the hosting
 * activity's intent, above a header that sums up star counts, average score and total. A fetch
 * starts with downLoadAssessList (page 1) or getMoreAssess (next page), which run mAssessRunnable
 * on a new thread; it calls AssessManager.getAssessInfo and posts the outcome to mAssessHandler.
 * The handler appends the page to mLocalGames, rebuilds the row maps the adapter reads, and
 * refreshes the footer, the empty prompt and the header from AssessManager's static fields.
 * onResume reloads from page 1 when a boolean flag in a preferences file named after the gnid is
 * true.
 */
package com.obtatec.gamehall.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.CommentActivity;
import com.obtatec.gamehall.common.entity.AssessListEntity;
import com.obtatec.gamehall.logic.AssessManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AssessFragment extends Fragment
{
	private TextView mLoadText;
	private ProgressBar mProgressBar;
	private TextView mTextPrompt = null;
	/**
	 * One-based page passed to getAssessInfo; downLoadAssessList resets it to 1 and getMoreAssess
	 * increments it before each extra fetch.
	 */
	private int mPage;
	/**
	 * Sum of first visible position and visible count from the last onScroll; these positions
	 * include the header row, so with ten reviews the value reaches 10 once the ninth review is on
	 * screen.
	 */
	private int mLastVisibleIndex;
	/**
	 * Index i holds the views for star value i + 1; both arrays are rebuilt by initAssessHeader
	 * after each successful page.
	 */
	private TextView[] mCounts;
	private ProgressBar[] mPrgbar;
	/**
	 * Also used as the name of the SharedPreferences file that holds the "isSuccess" flag.
	 */
	String mGnid = "";
	private Context mContext;
	private AssessManager mAssessManager;
	private ProgressDialog mProgressDialog;
	private ViewHolder mHolder = null;
	/**
	 * Entities from every page fetched so far, in arrival order.
	 */
	private List<AssessListEntity> mLocalGames = new ArrayList<AssessListEntity>();
	/**
	 * One map per row, rebuilt from mLocalGames; the adapter reads only this list, and the per-row
	 * IS_OPEN state lives here.
	 */
	private ArrayList<HashMap<String, Object>> mAssessItemList = new ArrayList<HashMap<String, Object>>();
	private AssessListAdapter mAssessListAdapter = null;
	private ListView mAssessList = null;
	private View mMoreAssess = null;
	private View mHeaderView = null;
	private Button mAssessTxtBtn = null;
	private boolean mIsHasnext = false;
	/**
	 * Set true on the worker thread when a fetch begins and false by the handler for every result
	 * code.
	 */
	private boolean mIsDownLoading = false;
	/**
	 * While true, more pages load only by tapping the footer text and the scroll listener does
	 * nothing; while false, reaching the list end loads the next page.
	 */
	private boolean mIsSetLoadButton = true;
	private static final String IS_NEED_OPEN = "IS_NEED_OPEN";
	private static final String IS_OPEN = "IS_OPEN";
	/**
	 * A row in the "open" state shows its comment clipped to MAX_ASSESS_LINE lines; "close" lifts
	 * that limit.
	 */
	private static final String ASSESS_OPEN = "open";
	private static final String ASSESS_CLOSE = "close";
	private static final String ASSESS_GAME_ID = "GAME_ID";
	private static final String ASSESS_STAR = "STAR";
	private static final String ASSESS_COMMENT = "COMMENT";
	private static final String ASSESS_UPDATE_TIME = "UPDATE_TIME";
	private static final String ASSESS_USER_NAME = "USER_NAME";
	private static final String ASSESS_TITLE = "TITLE";
	private int MAX_ASSESS_LINE = 2;
	
	public AssessFragment()
	{
	}
	
	/**
	 * Keeps the given context, though onCreateView replaces it with the inflater's context.
	 */
	public AssessFragment(Context context)
	{
		mContext = context;
	}
	
	/**
	 * The flag is cleared before reloading so the reload happens once per set. mLocalGames is
	 * cleared because fetched pages are appended.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (isUserAssessSuccess())
		{
			cleanUserAssess();
			mLocalGames.clear();
			mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.Loading), true, false);
			mProgressDialog.setCancelable(true); 
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Cancelling only hides the dialog; the fetch keeps running and the handler still
			// applies its result.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface arg0)
				{
				}
			});
			downLoadAssessList();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * The hosting activity's intent must carry an extras bundle, because getExtras() is
	 * dereferenced directly.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.assess_ds, container, false);
		mContext = inflater.getContext();
		mGnid = getActivity().getIntent().getExtras().getString("gnid");
		initAssessList(v);
		return v;
	}
	
	private boolean isUserAssessSuccess()
	{
		// Missing file or key reads as false, so no reload happens unless the flag was written as
		// true.
		SharedPreferences spData = mContext.getSharedPreferences(mGnid, Context.MODE_PRIVATE);
		boolean isSuccess = spData.getBoolean("isSuccess", false);
		return isSuccess;
	}
	
	private void cleanUserAssess()
	{
		SharedPreferences spData = mContext.getSharedPreferences(mGnid, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spData.edit();
		editor.putBoolean("isSuccess", false);
		// commit writes synchronously, so the cleared flag is on disk before the reload starts.
		editor.commit();
		return;
	}
	
	/**
	 * Header and footer are added here, before the handler later calls setAdapter, since older
	 * ListView versions reject header or footer views added after an adapter is set.
	 */
	private void initAssessList(View view)
	{
		mAssessManager = AssessManager.getInstance(mContext);
		mAssessListAdapter = new AssessListAdapter(mContext);
		mAssessList = (ListView)view.findViewById(R.id.assess_list);
		// 添加头
		LayoutInflater inflater = LayoutInflater.from(mContext);
		mHeaderView = inflater.inflate(R.layout.assess_header, null);
		mTextPrompt = (TextView)mHeaderView.findViewById(R.id.tv_nocomment);
		mAssessTxtBtn = (Button)mHeaderView.findViewById(R.id.assess_text);
		mAssessTxtBtn.setOnClickListener(new assessClickListener());
		mAssessList.addHeaderView(mHeaderView);
		// 添加尾
		mMoreAssess = inflater.inflate(R.layout.more_assess, null);
		mProgressBar = (ProgressBar)mMoreAssess.findViewById(R.id.assess_pg);
		mLoadText = (TextView)mMoreAssess.findViewById(R.id.txt_load);
		mLoadText.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				getMoreAssess();
			}
		});
		mAssessList.addFooterView(mMoreAssess);
		mAssessList.setOnScrollListener(new AssessScrollListener());
		// First fetch for this view; its result goes to mAssessHandler, which binds the adapter
		// because mPage is 1.
		downLoadAssessList();
	}
	
	/**
	 * Bars show each star count as a percentage of the largest count. For counts "2", "0", "8",
	 * "4" and a missing key, max is 8 and progress is 25, 0, 100, 50 and 0; a missing key also
	 * shows the text "0".
	 */
	private void initAssessHeader()
	{
		mCounts = new TextView[5];
		mCounts[0] = (TextView)mHeaderView.findViewById(R.id.assess_counts1);
		mCounts[1] = (TextView)mHeaderView.findViewById(R.id.assess_counts2);
		mCounts[2] = (TextView)mHeaderView.findViewById(R.id.assess_counts3);
		mCounts[3] = (TextView)mHeaderView.findViewById(R.id.assess_counts4);
		mCounts[4] = (TextView)mHeaderView.findViewById(R.id.assess_counts5);
		mPrgbar = new ProgressBar[5];
		mPrgbar[0] = (ProgressBar)mHeaderView.findViewById(R.id.rating_progressbar1);
		mPrgbar[1] = (ProgressBar)mHeaderView.findViewById(R.id.rating_progressbar2);
		mPrgbar[2] = (ProgressBar)mHeaderView.findViewById(R.id.rating_progressbar3);
		mPrgbar[3] = (ProgressBar)mHeaderView.findViewById(R.id.rating_progressbar4);
		mPrgbar[4] = (ProgressBar)mHeaderView.findViewById(R.id.rating_progressbar5);
		
		int max = 0;
		int i;
		for (i = 0; i < 5; i++)
		{
			// mStars is keyed by the strings "1" to "5" and holds counts as decimal strings.
			String strCounts = mAssessManager.mStars.get(("" + (i + 1)));
			if (strCounts != null)
			{
				int count = Integer.parseInt(strCounts);
				if (count > max)
				{
					max = count;
				}
			}
		}
		for (i = 0; i < 5; i++)
		{
			String strCounts = mAssessManager.mStars.get(("" + (i + 1)));
			if (strCounts != null)
			{
				mCounts[i].setText(strCounts);
				int count = Integer.parseInt(strCounts);
				int progress = 0;
				// With every count zero or missing, max stays 0 and this guard skips the division,
				// leaving every bar at 0.
				if (max > 0)
				{
					progress = count * 100 / max;
					if (progress > 100)
					{
						progress = 100;
					}
				}
				mPrgbar[i].setProgress(progress);
			}
			else
			{
				mCounts[i].setText("0");
				mPrgbar[i].setProgress(0);
			}
		}
		
		TextView avgScore = (TextView)mHeaderView.findViewById(R.id.assess_avg_score);
		// Values longer than three characters are cut, e.g. "4.375" becomes "4.3", and the cut
		// value is written back to the static field, so the rating bar below and later reads use
		// it.
		if (AssessManager.sAvgScore != null && AssessManager.sAvgScore.length() > 3)
		{
			AssessManager.sAvgScore = AssessManager.sAvgScore.substring(0, 3);
			avgScore.setText(AssessManager.sAvgScore);
		}
		else if (AssessManager.sAvgScore != null && AssessManager.sAvgScore.length() != 0)
		{
			avgScore.setText(AssessManager.sAvgScore);
		}
		else
		{
			avgScore.setText("0");
		}
		
		TextView total = (TextView)mHeaderView.findViewById(R.id.assess_total);
		total.setText(AssessManager.sTotal);
		
		RatingBar ratingBar = (RatingBar)mHeaderView.findViewById(R.id.assess_ratingbar_indicator);
		// The rating bar is set by parsing the (possibly truncated) score string; null or empty
		// shows 0 stars.
		if (AssessManager.sAvgScore != null && AssessManager.sAvgScore.length() != 0)
		{
			float step = Float.parseFloat(AssessManager.sAvgScore);
			ratingBar.setRating(step);
		}
		else
		{
			ratingBar.setRating(0);
		}
	}
	
	/**
	 * Result codes sent to the handler: 0 with the page list, 1 when getAssessInfo returns null, 3
	 * when it throws.
	 */
	Runnable mAssessRunnable = new Runnable()
	{
		private List<AssessListEntity> mGamesList = null;
		
		public void run()
		{
			mIsDownLoading = true;
			try
			{
				mGamesList = mAssessManager.getAssessInfo(mGnid, mPage);
				if (mGamesList != null)
				{
					// sHasnext is read only when a page arrives; any value other than the exact
					// string "true" ends paging.
					if ("true".equals(AssessManager.sHasnext))
					{
						mIsHasnext = true;
					}
					else
					{
						mIsHasnext = false;
					}
					// The page goes to the handler, which appends it to mLocalGames on the UI
					// thread. Pages are appended, never replaced. Callers that reload from page 1
					// must clear mLocalGames first, as onResume does.
					Message msg = new Message();
					msg.what = 0;
					msg.obj = mGamesList;
					mAssessHandler.sendMessage(msg);
				}
				else
				{
					Message msg = new Message();
					msg.what = 1;
					mAssessHandler.sendMessage(msg);
				}
			}
			catch (Exception e)
			{
				Log.i("tangjy", "e:" + e);
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				mAssessHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Applies worker results to the views; success rebuilds rows and the header, while failure
	 * only hides the loading indicators.
	 */
	private Handler mAssessHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
					case 0:
						mIsDownLoading = false;
						mLocalGames.addAll((List<AssessListEntity>)msg.obj);
						updataAssessList();
						// The footer text hides once no next page exists; otherwise it reappears
						// only in tap-to-load mode.
						if (!mIsHasnext)
						{
							mLoadText.setVisibility(View.GONE);
						}
						else if (mIsSetLoadButton)
						{
							mLoadText.setVisibility(View.VISIBLE);
						}
						// Page 1 binds the adapter, which also scrolls back to the top; later
						// pages notify the adapter so the scroll position is kept.
						if (mPage != 1)
						{
							mAssessListAdapter.notifyDataSetChanged();
						}
						else
						{
							mAssessList.setAdapter(mAssessListAdapter);
						}
						if (mProgressDialog != null && mProgressDialog.isShowing())
						{
							mProgressDialog.dismiss();
						}
						mProgressBar.setVisibility(View.GONE);
						// mIsDownLoading was just set false, so the prompt shows exactly when no
						// reviews were loaded at all.
						if (mLocalGames.size() == 0 && !mIsDownLoading)
						{
							mTextPrompt.setVisibility(View.VISIBLE);
						}
						else
						{
							mTextPrompt.setVisibility(View.GONE);
						}
						// The header is refreshed after every successful page because
						// AssessManager updates its static summary fields on each fetch.
						initAssessHeader();
						break;
					// A null result and an exception are handled alike: mLocalGames and the rows
					// stay as they were and only the dialog and footer spinner go away.
					case 1:
					case 3:
						mIsDownLoading = false;
						if (mProgressDialog != null && mProgressDialog.isShowing())
						{
							mProgressDialog.dismiss();
						}
						mProgressBar.setVisibility(View.GONE);
						break;
					default:
						break;
				}
			}
			else
			{
				// Handles codes 1 and 3 by clearing the loading flag and dismissing the dialog.
				switch (msg.what)
				{
					case 1:
						mIsDownLoading = false;
						mProgressDialog.dismiss();
						break;
					case 3:
						mIsDownLoading = false;
						mProgressDialog.dismiss();
						break;
					default:
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Shows the loading dialog while the first fetch is still running with nothing loaded, rebinds
	 * the adapter once data exists, and does nothing when the list is empty and idle.
	 */
	public void displayAssessList()
	{
		if (mLocalGames.size() == 0 && mIsDownLoading)
		{
			mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.Loading), true, false);
			mProgressDialog.setCancelable(true); 
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface arg0)
				{
				}
			});
		}
		else if (mLocalGames.size() != 0)
		{
			mAssessList.setAdapter(mAssessListAdapter);
		}
	}
	
	/**
	 * Reached from the footer tap and from the scroll listener; with more pages it swaps the
	 * footer text for the spinner, which the handler hides when the result arrives.
	 */
	public void getMoreAssess()
	{
		if (!mIsHasnext)
		{
			Toast.makeText(mContext, "No More", 3000).show();
			mProgressBar.setVisibility(View.GONE);
			mLoadText.setVisibility(View.GONE);
		}
		else
		{
			mProgressBar.setVisibility(View.VISIBLE);
			mLoadText.setVisibility(View.GONE);
			++mPage;
			new Thread(mAssessRunnable).start();
		}
	}
	
	/**
	 * Resets to page 1 without clearing mLocalGames, so callers that reload must clear it first.
	 */
	public void downLoadAssessList()
	{
		mTextPrompt.setVisibility(View.GONE);
		mPage = 1;
		new Thread(mAssessRunnable).start();
	}
	
	/**
	 * Fields that are null are left out of the map, and getView then skips updating the matching
	 * view. Every row is reset to the "open" state, so rows the user expanded collapse again
	 * whenever a new page arrives.
	 */
	public void updataAssessList()
	{
		mAssessItemList.clear();
		for (int i = 0; i < mLocalGames.size(); ++i)
		{
			AssessListEntity assessEntity = mLocalGames.get(i);
			HashMap<String, Object> itemMap = new HashMap<String, Object>();
			if (assessEntity.getGameId() != null)
			{
				itemMap.put(ASSESS_GAME_ID, assessEntity.getGameId());
			}
			if (assessEntity.getScore() != null)
			{
				itemMap.put(ASSESS_STAR, assessEntity.getScore());
			}
			if (assessEntity.getComment() != null)
			{
				itemMap.put(ASSESS_COMMENT, assessEntity.getComment());
			}
			if (assessEntity.getUpdateTime() != null)
			{
				itemMap.put(ASSESS_UPDATE_TIME, assessEntity.getUpdateTime());
			}
			if (assessEntity.getUserName() != null)
			{
				itemMap.put(ASSESS_USER_NAME, assessEntity.getUserName());
			}
			if (assessEntity.getTitle() != null)
			{
				itemMap.put(ASSESS_TITLE, assessEntity.getTitle());
			}
			if (assessEntity.getNeedOpen() != null)
			{
				itemMap.put(IS_NEED_OPEN, assessEntity.getNeedOpen());
			}
			itemMap.put(IS_OPEN, ASSESS_OPEN);
			mAssessItemList.add(itemMap);
		}
		return;
	}
	
	class AssessScrollListener implements OnScrollListener
	{
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			mLastVisibleIndex = firstVisibleItem + visibleItemCount;
			Log.i("tangjy", "firstVisibleItem = " + firstVisibleItem + "; visibleItemCount = " + visibleItemCount);
		}
		
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			if (!mIsSetLoadButton)
			{
				Log.i("tangjy", "scrollState = " + scrollState + "; mLastVisibleIndex = " + mLastVisibleIndex + "; getCount = "
						+ mAssessListAdapter.getCount());
				// Loads the next page only when scrolling stops with the visible end at or past
				// the adapter's row count.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && mLastVisibleIndex >= mAssessListAdapter.getCount())
				{
					getMoreAssess();
				}
			}
		}
	}
	
	/**
	 * getItem and getItemId return placeholders; getView reads row data straight from
	 * mAssessItemList by position, which ListView gives without the header offset.
	 */
	public class AssessListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public AssessListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount()
		{
			return mAssessItemList.size();
		}
		
		public Object getItem(int arg0)
		{
			return null;
		}
		
		public long getItemId(int arg0)
		{
			return 0;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// The holder is stored in the row's tag so recycled rows skip the findViewById
			// lookups.
			if (convertView == null)
			{
				mHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.assess_items, null);
				mHolder.mTitle = (TextView)convertView.findViewById(R.id.assess_title);
				mHolder.mRatingBar = (RatingBar)convertView.findViewById(R.id.assess_ratingbar_small);
				mHolder.mAssessDate = (TextView)convertView.findViewById(R.id.assess_date);
				mHolder.mAssess = (TextView)convertView.findViewById(R.id.assess_comment);
				mHolder.mUserName = (TextView)convertView.findViewById(R.id.assess_username);
				mHolder.mIsOpen = (TextView)convertView.findViewById(R.id.assess_is_open);
				mHolder.mIsFolder = (ImageView)convertView.findViewById(R.id.assess_is_folder);
				mHolder.mIsNeedOpen = false;
				convertView.setTag(mHolder);
			}
			else
			{
				mHolder = (ViewHolder)convertView.getTag();
			}
			
			if (1 == (position % 2))
			{
				convertView.setBackgroundResource(R.color.fulltransparent);
			}
			else
			{
				convertView.setBackgroundResource(R.color.fulltransparent);
			}
			String rating = (String)mAssessItemList.get(position).get(ASSESS_STAR);
			// The star score is a numeric string parsed to a float; null or empty shows zero
			// stars.
			if (rating != null && rating.length() != 0)
			{
				float step = Float.parseFloat(rating);
				mHolder.mRatingBar.setRating(step);
			}
			else
			{
				mHolder.mRatingBar.setRating(0);
			}
			
			if (mAssessItemList.get(position).get(ASSESS_USER_NAME) != null)
			{
				// The name is parsed as HTML; if that leaves no text, the placeholder "anonymity"
				// is shown.
				Spanned textStr = Html.fromHtml((String)mAssessItemList.get(position).get(ASSESS_USER_NAME));
				if (textStr != null && textStr.length() != 0)
				{
					mHolder.mUserName.setText(textStr);
				}
				else
				{
					mHolder.mUserName.setText("anonymity");
				}
			}
			
			if (mAssessItemList.get(position).get(ASSESS_UPDATE_TIME) != null)
			{
				Spanned textStr = Html.fromHtml((String)mAssessItemList.get(position).get(ASSESS_UPDATE_TIME));
				// Only the text before the first space is shown, so a value holding a date part
				// and a time part separated by a space shows the date part.
				String[] time = textStr.toString().split(" ");
				mHolder.mAssessDate.setText(time[0]);
			}
			
			if (mAssessItemList.get(position).get(ASSESS_COMMENT) != null)
			{
				Spanned textStr = Html.fromHtml((String)mAssessItemList.get(position).get(ASSESS_COMMENT));
				mHolder.mAssess.setText(textStr);
			}
			
			if (mAssessItemList.get(position).get(ASSESS_TITLE) != null)
			{
				Spanned textStr = Html.fromHtml((String)mAssessItemList.get(position).get(ASSESS_TITLE));
				mHolder.mTitle.setText(textStr);
			}
			
			final int pos = position;
			final String isOpen = (String)mAssessItemList.get(position).get(IS_OPEN);
			mHolder.mIsOpen.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			if (ASSESS_OPEN.equals(isOpen))
			{
				mHolder.mAssess.setMaxLines(MAX_ASSESS_LINE);
				mHolder.mIsFolder.setImageResource(R.drawable.open);
				mHolder.mIsOpen.setText("");
			}
			else
			{
				// In the "close" state the line limit is the activity's desired wallpaper minimum
				// height, a pixel count used here as a large line count.
				mHolder.mAssess.setMaxLines(getActivity().getWallpaperDesiredMinimumHeight());
				mHolder.mIsFolder.setImageResource(R.drawable.close);
				mHolder.mIsOpen.setText("");
			}
			// The fold icon and the link text are shown only when the entity's need-open value is
			// the string "true"; INVISIBLE keeps their layout space.
			if (mAssessItemList.get(position).get(IS_NEED_OPEN) != null
					&& true == ((String)mAssessItemList.get(position).get(IS_NEED_OPEN)).equals("true"))
			{
				mHolder.mIsOpen.setVisibility(View.VISIBLE);
				mHolder.mIsFolder.setVisibility(View.VISIBLE);
			}
			else
			{
				mHolder.mIsOpen.setVisibility(View.INVISIBLE);
				mHolder.mIsFolder.setVisibility(View.INVISIBLE);
			}
			
			// A new listener is attached on each bind and captures this row's position; it flips
			// IS_OPEN in the row map, and the notify rebinds rows with the new line limit.
			mHolder.mIsFolder.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					String isOpen = (String)mAssessItemList.get(pos).get(IS_OPEN);
					if (ASSESS_OPEN.equals(isOpen))
					{
						// 改变它的状态
						mAssessItemList.get(pos).put(IS_OPEN, ASSESS_CLOSE);
					}
					else
					{
						mAssessItemList.get(pos).put(IS_OPEN, ASSESS_OPEN);
					}
					mAssessListAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Holds one row's views; getView stores it as the row view's tag.
	 */
	public final class ViewHolder
	{
		public TextView mTitle;
		public TextView mAssessDate;
		public TextView mUserName;
		public TextView mAssess;
		public TextView mIsOpen;
		public ImageView mIsFolder;
		public RatingBar mRatingBar;
		public boolean mIsNeedOpen;
	}
	
	/**
	 * Opens CommentActivity for the same gnid; when this fragment resumes, onResume reloads the
	 * list if the preference flag was set to true meanwhile.
	 */
	class assessClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent();
			intent.putExtra("gnid", mGnid);
			intent.setClass(mContext, CommentActivity.class);
			startActivity(intent);
		}
	}
}
