/*
 * Keeps a tab pager's titles, fragments, data maps and tab ids in four parallel lists that add and
 * del change at the same index. Each tab's data map is also put in the shared static
 * MyFragment.map under its tab id, and that id is passed to the tab's fragment. close drops this
 * adapter's entries from that map by id prefix and closes the image cache.
 */
package com.valteza.app;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.h.y.tool.Aid_ImageCacheLruCache;
import com.h.y.tool.Aid_String;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {


	/**
	 * Static, so one cache is shared; each new adapter closes the previous cache and replaces it.
	 */
	public static Aid_ImageCacheLruCache acl;

	private int tabI = 0;

	private ArrayList<String> tabIndicators = new ArrayList<String>();

	private ArrayList<Fragment> tabFragments = new ArrayList<Fragment>();

	private String vid;

	private ArrayList<HashMap<Integer, Object>> list_S = new ArrayList<HashMap<Integer, Object>>();

	private ArrayList<String> list_TID = new ArrayList<String>();


	/**
	 *@param window_id - 窗口id
	 */
	public MyFragmentStatePagerAdapter(Activity context, int window_id, FragmentManager fm) {
		super(fm);
		MyFragment.c = context;
		// Prefix for tab ids: window 5 with random 1234 gives "5_1234", and close relies on this
		// prefix.
		vid = window_id + "_" + Aid_String.RandomNumber(1000,9999) ;
		if(acl != null){
			acl.close();
		}
		acl = new Aid_ImageCacheLruCache(context,this,1);
	}

	public void add(int index, String title, String table, int PaneID, HashMap<Integer, Object> map){
		// The counter only grows, so ids stay unique after deletions; the third add gives
		// "5_1234_3".
		tabI++;
		String TID = vid + "_" + tabI;
		MyFragment.map.put(TID, map);
		// -1 appends; any other index inserts there and shifts later tabs right in all four lists.
		if(index == -1){
			list_S.add(map);
			list_TID.add(TID);
			tabIndicators.add(title);
			tabFragments.add(MyFragment.newInstance(table,PaneID,TID));
		}else{
			list_S.add(index,map);
			list_TID.add(index,TID);
			tabIndicators.add(index,title);
			tabFragments.add(index,MyFragment.newInstance(table,PaneID,TID));
		}
		notifyDataSetChanged();
	}

	public void del(int index){
		/*"-1"是最后一页*/
		if(index == -1){
			index = tabIndicators.size()-1;
		}
		tabIndicators.remove(index);
		tabFragments.remove(index);
		try{
			// A failure here is printed and ignored, so the lists are still trimmed together.
			MyFragment.map.remove(list_TID.get(index));
		}catch(Exception e){e.printStackTrace();}
		list_S.remove(index);
		list_TID.remove(index);
		notifyDataSetChanged();


	}

	public void settitle(int index, String title){
		/*"-1"是最后一页*/
		if(index == -1){
			index = tabIndicators.size()-1;
		}
		// Only the stored title changes; nothing triggers a page refresh here.
		tabIndicators.set(index,title);
	}

	public int size(){
		return tabFragments.size();
	}

	public void close(){
		Iterator<String> iterator = MyFragment.map.keySet().iterator(); 
		HashMap<String,Object> map = new HashMap<String,Object>();
		String Id;
		while(iterator.hasNext()){
			Id = String.valueOf(iterator.next());
			if(Id == null) continue;
			// Matches every tab id created by this adapter, since all of them start with vid.
			if(Id.startsWith(vid)){
				MyFragment.map.remove(Id);
			}
		}
		acl.close();
	}

	public ArrayList<HashMap<Integer, Object>> getlistS(){
		return list_S;
	}
	
	@Override
	public Fragment getItem(int position) {
		return tabFragments.get(position);
	}

	@Override
	public int getCount() {
		return tabFragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return tabIndicators.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	/**
	 * Return POSITION_NONE so that pages are rebuilt on notifyDataSetChanged().
	 * */
	@Override
	public int getItemPosition(Object object) {
		return FragmentStatePagerAdapter.POSITION_NONE;
	}
}
