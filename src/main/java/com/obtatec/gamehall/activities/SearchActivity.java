/*
 * Keeps three views on one screen and switches between them: the recommend list loaded at start,
 * the search result list, and a no-result text. Every network call runs on its own thread and
 * comes back through mHandler, where the message's what picks the update. Search and suggestion
 * answers carry the word they were made for, so stale ones can be told apart. Suggestion and
 * search calls share mUserInfoManager under its lock. A finished search fills mSearchInfo and
 * sends it through report, which then resets it.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.AllGameEntity;
import com.obtatec.gamehall.common.entity.SearchInfoEntity;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.UserInfo;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.UserInfoManager;
import com.obtatec.gamehall.logic.statistic.SerachStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search page: recommended games are listed until a search is made; typing offers suggested
 * names; the search button (or the keyboard's search key, or a taken suggestion) lists the
 * matching games. A game opens its detail page. Each search is reported by SerachStatistic.
 */
public class SearchActivity extends Activity {
	/**
	 * Codes for mHandler's messages: MSG_RECOMMEND carries a List, while MSG_SEARCH and MSG_INPUT
	 * carry an Object[] of the word and its answer.
	 */
	private static final int MSG_RECOMMEND = 0;
	private static final int MSG_SEARCH = 1;
	private static final int MSG_INPUT = 2;

	private ImageView mImgBack;
	private AutoCompleteTextView mEditSearch;
	private Button mBtnClear;
	private Button mBtnSearch;
	private TextView mTvNoResult;
	private ListView mSearchList;
	private ListView mRecommendList;

	private UserInfoManager mUserInfoManager;
	private SerachStatistic mSerachStatistic;
	// what the next report says about the search being made
	private SearchInfoEntity mSearchInfo = new SearchInfoEntity("", 0, "", 0, "", "", "", 0);
	/**
	 * The last text typed, before any suggestion was taken; report sends it as the input key and
	 * then clears it.
	 */
	private String mInputKey = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_search);
		mUserInfoManager = UserInfoManager.getInstance(getApplicationContext());
		mSerachStatistic = new SerachStatistic(getApplicationContext());
		initView();
		loadRecommend();
	}

	private void initView() {
		mImgBack = (ImageView) findViewById(R.id.img_search_back);
		mEditSearch = (AutoCompleteTextView) findViewById(R.id.edit_search);
		mBtnClear = (Button) findViewById(R.id.btn_clear);
		mBtnSearch = (Button) findViewById(R.id.btn_search);
		mTvNoResult = (TextView) findViewById(R.id.tv_no_result);
		mSearchList = (ListView) findViewById(R.id.searchlist);
		mRecommendList = (ListView) findViewById(R.id.facebooklist);

		mImgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which hides the clear button and
				// returns early without asking for suggestions.
				mEditSearch.setText("");
				mTvNoResult.setVisibility(View.GONE);
				mSearchList.setVisibility(View.GONE);
				mRecommendList.setVisibility(View.VISIBLE);
			}
		});
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every trigger sets the submit location before search, so report can tell which
				// one was used; an empty keyword clears it again.
				mSearchInfo.setmSubmitlocation("button");
				search(mEditSearch.getText().toString());
			}
		});
		mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mSearchInfo.setmSubmitlocation("keyboard");
					search(mEditSearch.getText().toString());
					return true;
				}
				return false;
			}
		});
		mEditSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String word = s.toString().trim();
				// The clear button follows the raw text, so whitespace alone still shows it, while
				// suggestions need a non-blank trimmed word.
				mBtnClear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
				// a taken suggestion replaces the text: that is no new input
				if (word.length() == 0 || mEditSearch.isPerformingCompletion()) {
					return;
				}
				mInputKey = word;
				loadSuggestions(word);
			}
		});
		mEditSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The suggestion position is reported counting from 1, e.g. the third suggestion
				// as 3.
				mSearchInfo.setmLenovolocation(position + 1);
				mSearchInfo.setmSubmitlocation("suggestion");
				search((String) parent.getItemAtPosition(position));
			}
		});
		AdapterView.OnItemClickListener openGame = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both lists hold AllGameEntity items, so one listener serves both; the game's id
				// goes to the detail screen as gnid.
				showDetailPage(((AllGameEntity) parent.getItemAtPosition(position)).getId());
			}
		};
		mSearchList.setOnItemClickListener(openGame);
		mRecommendList.setOnItemClickListener(openGame);
	}

	private void loadRecommend() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The answer is copied into a new list before it is posted, so the adapter does
				// not hold the list the manager returned.
				List<AllGameEntity> list = new ArrayList<AllGameEntity>(mUserInfoManager
						.getRecommendResult(GNReadPropertyFile.getPropertyUrl("URL_SEARCH_RECOMMEND_ADDR")));
				mHandler.obtainMessage(MSG_RECOMMEND, list).sendToTarget();
			}
		}).start();
	}

	private void loadSuggestions(final String word) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] words;
				// The answer is read from mInputMap after getInputWord, so both run under one
				// lock, which keeps another thread's call from coming between them.
				synchronized (mUserInfoManager) {
					mUserInfoManager.getInputWord(GNReadPropertyFile.getPropertyUrl("URL_SEARCH_INPUT_ADDR")
							+ UserInfo.getURLEncoder(word));
					words = mUserInfoManager.mInputMap;
				}
				// With no answer nothing is posted, and the drop-down keeps its last suggestions.
				if (words != null) {
					mHandler.obtainMessage(MSG_INPUT, new Object[] { word, words }).sendToTarget();
				}
			}
		}).start();
	}

	/** Lists the games matching keyword; an empty keyword is refused with a message. */
	private void search(String keyword) {
		final String word = keyword.trim();
		if (word.length() == 0) {
			Toast.makeText(this, R.string.keywords_empty, Toast.LENGTH_SHORT).show();
			// An empty keyword ends this attempt, so what was gathered for its report is thrown
			// away.
			mSearchInfo.clearAll();
			return;
		}
		if (!Utils.checkNetworkState(this)) {
			GNDialogHelper.showSetNetDialog(this);
			return;
		}
		// The drop-down is closed before the request so it does not cover the results.
		mEditSearch.dismissDropDown();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<AllGameEntity> list;
				synchronized (mUserInfoManager) {
					list = new ArrayList<AllGameEntity>(mUserInfoManager.getSearchResult(GNReadPropertyFile
							.getPropertyUrl("URL_SEARCH_ADDR") + UserInfo.getURLEncoder(word)));
				}
				mHandler.obtainMessage(MSG_SEARCH, new Object[] { word, list }).sendToTarget();
			}
		}).start();
	}

	@SuppressWarnings("unchecked")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Answers that arrive after the screen has started finishing are dropped, since its
			// views are going away.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case MSG_RECOMMEND:
				mRecommendList.setAdapter(new GameAdapter((List<AllGameEntity>) msg.obj,
						R.layout.googleplay_search_items));
				break;
			case MSG_INPUT: {
				Object[] answer = (Object[]) msg.obj;
				// only the suggestions for what the box still holds are offered
				if (answer[0].equals(mEditSearch.getText().toString().trim())) {
					mEditSearch.setAdapter(new SuggestAdapter(SearchActivity.this, (String[]) answer[1]));
					// showDropDown needs the field to be attached to a window, so it is skipped
					// when there is no window token.
					if (mEditSearch.getWindowToken() != null) {
						mEditSearch.showDropDown();
					}
				}
				break;
			}
			case MSG_SEARCH: {
				Object[] answer = (Object[]) msg.obj;
				String word = (String) answer[0];
				List<AllGameEntity> list = (List<AllGameEntity>) answer[1];
				mRecommendList.setVisibility(View.GONE);
				// An empty result hides both lists and shows the no-result text; either way the
				// recommend list stays hidden until the clear button brings it back.
				if (list.isEmpty()) {
					mSearchList.setVisibility(View.GONE);
					mTvNoResult.setVisibility(View.VISIBLE);
				} else {
					mTvNoResult.setVisibility(View.GONE);
					mSearchList.setAdapter(new GameAdapter(list, R.layout.user_search_items));
					mSearchList.setVisibility(View.VISIBLE);
				}
				report(word, list.size());
				break;
			}
			default:
				break;
			}
		}
	};

	private void report(String word, int count) {
		mSearchInfo.setmKeyword(word);
		mSearchInfo.setmGamenumber(count);
		mSearchInfo.setmInputkey(mInputKey);
		// A report is made even for zero results; e.g. 4 games give searchresult "1" and
		// gamenumber 4, while 0 games give "0".
		mSearchInfo.setmSearchresult(count > 0 ? "1" : "0");
		mSearchInfo.setmResultsource("server");
		mSerachStatistic.statistic(mSearchInfo.getmKeyword(), mSearchInfo.getmGamenumber(),
				mSearchInfo.getmInputkey(), mSearchInfo.getmLenovolocation(),
				mSearchInfo.getmSubmitlocation(), mSearchInfo.getmSearchresult(),
				mSearchInfo.getmResultsource(), mSearchInfo.getmSearchretlocation());
		// Reset after sending, so the submit and suggestion positions of this search don't carry
		// over into the next.
		mSearchInfo.clearAll();
		mInputKey = "";
	}

	private void showDetailPage(String gnid) {
		if (!Utils.checkNetworkState(this)) {
			GNDialogHelper.showSetNetDialog(this);
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("gnid", gnid);
		// StatisticUtils.TYPE_SEARCH tells the detail screen it was opened from search.
		intent.putExtra("type", StatisticUtils.TYPE_SEARCH);
		intent.setClass(this, DetailAssessActivity.class);
		startActivity(intent);
	}

	/** Suggested names, offered as they come (the server already matched them). */
	private static class SuggestAdapter extends ArrayAdapter<String> {
		private final List<String> mWords;

		SuggestAdapter(Context context, String[] words) {
			super(context, R.layout.auto_layout, R.id.tv_auto, new ArrayList<String>(Arrays.asList(words)));
			// mWords is a fixed view of the array, and the filter hands it back for any typed
			// text, so the drop-down always shows every word the server sent.
			mWords = Arrays.asList(words);
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					results.values = mWords;
					results.count = mWords.size();
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The data never changes, so publishing only asks the list to redraw; the
					// results object is not used.
					notifyDataSetChanged();
				}
			};
		}
	}

	/** Rows of games: icon, name, size and (where the row has it) the summary. */
	private class GameAdapter extends BaseAdapter {
		private final List<AllGameEntity> mGames;
		private final int mLayout;
		/**
		 * Games whose icon fetch has already started, so a row scrolled into view again doesn't
		 * start a second fetch for the same game.
		 */
		private final List<AllGameEntity> mLoading = new ArrayList<AllGameEntity>();

		GameAdapter(List<AllGameEntity> games, int layout) {
			mGames = games;
			mLayout = layout;
		}

		@Override
		public int getCount() {
			return mGames.size();
		}

		@Override
		public Object getItem(int position) {
			return mGames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, and the name, size and picture are set on every call, so a recycled
			// row does not keep the previous game's values.
			View view = convertView != null ? convertView
					: LayoutInflater.from(SearchActivity.this).inflate(mLayout, parent, false);
			final AllGameEntity game = mGames.get(position);
			((TextView) view.findViewById(R.id.name)).setText(game.getName());
			((TextView) view.findViewById(R.id.size)).setText(game.getSize());
			TextView resume = (TextView) view.findViewById(R.id.resume);
			// A row layout without a resume view simply skips the summary.
			if (resume != null) {
				resume.setText(game.getResume());
			}
			ImageView pic = (ImageView) view.findViewById(R.id.pic);
			if (game.getImg() != null) {
				pic.setImageBitmap(game.getImg());
			} else {
				pic.setImageResource(R.drawable.default1);
				loadIcon(game);
			}
			return view;
		}

		private void loadIcon(final AllGameEntity game) {
			// No fetch starts for a game that is already loading or has no icon URL; such a game
			// keeps the default picture.
			if (mLoading.contains(game) || game.getmImgUrl() == null || game.getmImgUrl().length() == 0) {
				return;
			}
			mLoading.add(game);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = BitMapUtils.returnBitMap(game.getmImgUrl());
					if (bitmap != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The bitmap is stored on the game itself, so the next getView
								// shows it instead of fetching again.
								game.setImg(bitmap);
								notifyDataSetChanged();
							}
						});
					}
				}
			}).start();
		}
	}
}
