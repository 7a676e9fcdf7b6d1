/*
 * Lists country and region entries by sort letter, shows a letter header on the first entry of
 * each group and passes the tapped entry to an optional listener. As a SectionIndexer it maps
 * between section numbers and list positions through LETTERS, where section 0 is A, 25 is Z and 26
 * is #. The list must already be grouped by sort letter, because both the headers and
 * getPositionForSection compare entries only in list order.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.datas.MembersEntity;

import java.util.List;

/**
 * 国家和地区区号列表，每组首项显示字母，点击回调所选项；侧边字母栏按A-Z、#的顺序取组的位置
 */
public final class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.MemberViewHolder> implements SectionIndexer {
    /**
     * The index of a character in this string is its section number.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    public OnMemberSelectedListener listener = null;
    private Context context = null;
    private List<MembersEntity> members = null;

    public MembersAdapter(Context context, List<MembersEntity> members) {
        this.context = context;
        this.members = members;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MemberViewHolder(LayoutInflater.from(context).inflate(R.layout.item_members, parent, false));
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        // final so that the click listener below captures this row's entity.
        final MembersEntity entity = members.get(position);
        String letter = entity.getSortLetters();
        // A header shows when the letter differs from the previous entry's: letters A, A, B get
        // headers at positions 0 and 2. Both branches set visibility because holders are reused.
        if (position == 0 || !letter.equals(members.get(position - 1).getSortLetters())) {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(letter);
        } else {
            holder.letter.setVisibility(View.GONE);
        }
        holder.name.setText(entity.getZh());
        // A leading plus is added, so code 86 shows as "+86".
        holder.code.setText("+" + entity.getCode());
        holder.member.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMemberSelected(entity);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return members == null ? 0 : members.size();
    }

    @Override
    public Object[] getSections() {
        // Returns no section objects; only the two position mappings are implemented.
        return null;
    }

    /**
     * 该字母组的第一项，没有时返回-1
     */
    @Override
    public int getPositionForSection(int section) {
        // Scans from the top. section must be 0 to 26, or charAt throws
        // StringIndexOutOfBoundsException.
        String letter = String.valueOf(LETTERS.charAt(section));
        for (int i = 0; i < getItemCount(); i++) {
            if (letter.equals(members.get(i).getSortLetters())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // indexOf on the entry's sort letter: "C" gives 2, "#" gives 26, and a letter not in
        // LETTERS gives -1.
        return LETTERS.indexOf(members.get(position).getSortLetters());
    }

    public interface OnMemberSelectedListener {
        void onMemberSelected(MembersEntity entity);
    }

    /**
     * Holds the item_members views: member is the clickable row area and letter is the group
     * header.
     */
    static final class MemberViewHolder extends RecyclerView.ViewHolder {
        final TextView letter;
        final View member;
        final TextView name;
        final TextView code;

        MemberViewHolder(View view) {
            super(view);
            letter = (TextView) view.findViewById(R.id.tv_letter);
            member = view.findViewById(R.id.ll_member);
            name = (TextView) view.findViewById(R.id.tv_member_name);
            code = (TextView) view.findViewById(R.id.tv_member_code);
        }
    }
}
