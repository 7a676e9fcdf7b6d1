/*
 * A picker for a country or region dialling code. It loads entries from "countryphone.json" and
 * copies each one, adding its pinyin and a one-letter group. It sorts the copies with the view
 * model's pinyin comparator. Entries from "countryfirst.json" are then placed unsorted at the top.
 * The list feeds a RecyclerView tied to a side letter bar. Choosing an entry returns its code to
 * the caller under result code 1000 and closes the screen.
 */
package com.mimelor.xiaoyustory.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.mimelor.xiaoyustory.BaseMvvmActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.MembersAdapter;
import com.mimelor.xiaoyustory.databinding.ActivityGlobalRoamingBinding;
import com.mimelor.xiaoyustory.datas.MembersEntity;
import com.mimelor.xiaoyustory.viewmodel.activity.GlobalRomingViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GlobalRoamingActivity extends BaseMvvmActivity<ActivityGlobalRoamingBinding,GlobalRomingViewModel> implements View.OnClickListener {

    private static final String TAG = GlobalRoamingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_global_roaming;
    }

    @Override
    protected final void initViewModel() {
        super.initViewModel();
        // filledData is static and takes the file name. A null return leaves the adapter with a
        // null list.
        List<MembersEntity> list = GlobalRomingViewModel.filledData(this,"countryphone.json");
        List<MembersEntity> sortedList;
        if (list == null) {
            sortedList = null;
        } else {
            sortedList = new ArrayList<>();
            // PinyinComparator is an inner class of the view model, so it needs viewModel, which
            // exists only after super.initViewModel has run.
            GlobalRomingViewModel.PinyinComparator comparator = viewModel.new PinyinComparator();
            new StringBuilder("time:").append(System.currentTimeMillis());
            for (int i = 0; i < list.size(); i++) {
                // Each entry is copied into a new entity before pinyin and the group letter are
                // added, so the loaded list itself is not changed.
                MembersEntity entity = new MembersEntity();
                entity.setZh(list.get(i).getZh());
                entity.setEn(list.get(i).getEn());
                entity.setCode(list.get(i).getCode());
                entity.setLocale(list.get(i).getLocale());
                String pinyin = GlobalRomingViewModel.getPinyin(list.get(i).getZh());
                entity.setPinyin(pinyin);
                // 取拼音首字母作为分组字母，非字母归入 #
                String firstLetter = pinyin.substring(0, 1).toUpperCase();
                // The class matches a Latin A–Z or one of the listed Cyrillic capitals. A match
                // becomes the group letter; anything else, such as a digit, falls into "#".
                if (firstLetter.matches("[\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042d\u042e\u042fA-Z]")) {
                    entity.setSortLetters(firstLetter.toUpperCase());
                } else {
                    entity.setSortLetters("#");
                }
                sortedList.add(entity);
            }
            new StringBuilder("time:").append(System.currentTimeMillis());
            // The sort runs only over the main list, before the pinned entries are added, so those
            // keep their file order.
            Collections.sort(sortedList, comparator);
            new StringBuilder("time:").append(System.currentTimeMillis());
            // 置顶的国家和地区
            List<MembersEntity> topList = GlobalRomingViewModel.filledData(this, "countryfirst.json");
            if (topList != null) {
                for (MembersEntity entity : topList) {
                    String pinyin = GlobalRomingViewModel.getPinyin(entity.getZh());
                    entity.setPinyin(pinyin);
                    String firstLetter = pinyin.substring(0, 1).toUpperCase();
                    if (firstLetter.matches("[\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042d\u042e\u042fA-Z]")) {
                        entity.setSortLetters(firstLetter.toUpperCase());
                        // continue skips the "#" fallback once a letter has been assigned.
                        continue;
                    }
                    entity.setSortLetters("#");
                }
                // Inserting at index 0 puts the pinned block ahead of every sorted entry.
                sortedList.addAll(0, topList);
            }
        }
        MembersAdapter membersAdapter = new MembersAdapter(this, sortedList);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(membersAdapter);
        // The side bar is linked only after the adapter is set, so it works with the full list.
        binding.sideBar.setupWithRecycler(binding.recyclerView);
        membersAdapter.listener = new MembersAdapter.OnMemberSelectedListener() {
            @Override
            public final void onMemberSelected(MembersEntity entity) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The key is spelled "gloabalRoaming", and the caller must read it with exactly
                // that spelling.
                bundle.putInt("gloabalRoaming", entity.getCode());
                intent.putExtras(bundle);
                // The caller tells a selection apart by result code 1000. The back button finishes
                // without setting a result.
                setResult(1000, intent);
                finish();
            }
        };
    }

    @Override
    protected final void observeViewModel() {

    }

    @Override
    protected final void initData() {
        super.initData();

        binding.ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

}
