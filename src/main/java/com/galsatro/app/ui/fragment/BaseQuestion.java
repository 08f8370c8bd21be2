/*
 * Shows a list of questions: the list is loaded from QuestionApi when the view is created and
 * again on each pull-to-refresh, and each load replaces the adapter's whole list. QuestionAdapter
 * styles each row by its position, shows up to five tags, and opens the question's URL in
 * WebActivity when the row is tapped. onCreateView must run first, because it creates rc, adapter
 * and refreshableView, which refresh and loadQuestions use.
 */
package com.galsatro.app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.R;
import com.galsatro.app.api.QuestionApi;
import com.galsatro.app.components.RefreshableView;
import com.galsatro.app.data.Question;
import com.galsatro.app.data.QuestionList;
import com.galsatro.app.ui.WebActivity;

import java.util.ArrayList;

import unnamed.ApiCallback;

public class BaseQuestion extends BaseFragment {
    protected static final String TAG = BaseQuestion.class.getSimpleName();
    private static final int DEFAILT_PAGE = 0;
    /**
     * Starts at DEFAILT_PAGE (0) and is not changed by the shown code, so every load requests page
     * 0.
     */
    protected int page = DEFAILT_PAGE;
    protected RecyclerView rc;
    protected QuestionAdapter adapter;
    protected RefreshableView refreshableView;

    public int getPage() {
        return page;
    }

    /**
     * Starts a load, shows the spinner, and registers the pull-to-refresh listener so later pulls
     * reload the same page.
     */
    public void refresh() {
        loadQuestions(getPage());
        refreshableView.setRefreshing(true, 1);
        refreshableView.setOnRefreshListener(() -> {
            loadQuestions(getPage());
        });
    }

    /**
     * The result replaces the whole list on success; onFinish hides the spinner on every outcome,
     * and on an error the old rows stay visible.
     */
    public void loadQuestions(int page) {
        new QuestionApi().getQuestions(page).enqueue(new ApiCallback<QuestionList>() {
            @Override
            public void onFinish() {
                super.onFinish();
                refreshableView.setRefreshing(false);
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Toast.makeText(requireActivity(), "服务器开小差啦", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(QuestionList datamodel) {
                super.onSuccess(datamodel);
                // The list from the response is held by reference and not copied;
                // notifyDataSetChanged then rebinds every row.
                adapter.setItems(datamodel.getList());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_list, container, false);
        rc = view.findViewById(R.id.rv_main_list);
        refreshableView = view.findViewById(R.id.refreshable_view);
        LinearLayoutManager manager = new LinearLayoutManager(requireActivity());
        rc.setLayoutManager(manager);
        adapter = new QuestionAdapter(requireActivity());
        rc.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    public static class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {
        private ArrayList<Question> items;
        private final Context context;

        public static class QuestionViewHolder extends RecyclerView.ViewHolder {
            private final RelativeLayout itemLayout;

            private final TextView titleView;

            private final ViewGroup labelsContainer;

            private final View divider;

            public QuestionViewHolder(@NonNull View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.ll_question_item);
                titleView = itemView.findViewById(R.id.tv_question_title);
                labelsContainer = itemView.findViewById(R.id.question_labels);
                divider = itemView.findViewById(R.id.question_divider);
            }
        }

        public void setItems(ArrayList<Question> items) {
            this.items = items;
        }

        public QuestionAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_question_item, parent, false);
            return new QuestionViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull QuestionViewHolder holder, int pos) {
            bindItem(holder, pos);
        }

        /**
         * Picks a rounded or flat row background so the list looks like one grouped card, hides
         * the divider under the last row, and fills the tag slots.
         */
        public void bindItem(@NonNull QuestionViewHolder holder, int position) {
            Question item = items.get(position);

            // 根据位置设置背景
            boolean isFirst = position == 0;
            // With one item, position 0 is both first and last and gets the single background;
            // with three items, position 1 gets the middle one.
            boolean isLast = position == getItemCount() - 1;

            int backgroundResId;
            if (isFirst && isLast) {
                backgroundResId = R.drawable.bg_help_page_row_single;
            } else if (isFirst) {
                backgroundResId = R.drawable.bg_help_page_row_first;
            } else if (isLast) {
                backgroundResId = R.drawable.bg_help_page_row_last;
            } else {
                backgroundResId = R.drawable.bg_help_page_row_middle;
            }

            holder.itemLayout.setBackgroundResource(backgroundResId);
            holder.divider.setVisibility(isLast ? View.GONE : View.VISIBLE);

            // The item is captured per bind, so a recycled holder opens the URL of the item it
            // shows now.
            holder.itemLayout.setOnClickListener(v -> {
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("title_bar", true);
                intent.putExtra("url", item.getUrl());
                context.startActivity(intent);
            });

            holder.titleView.setText(item.getTitle());

            // Example: 7 tags give labelCount 5; null tags give 0, which hides the whole tag row.
            int labelCount = item.getTags() != null ? Math.min(item.getTags().size(), 5) : 0;
            holder.labelsContainer.setVisibility(labelCount > 0 ? View.VISIBLE : View.GONE);

            // Assumes labelsContainer has at least five children and that each is a TextView; the
            // slots past labelCount are hidden so a recycled row shows no old tags.
            for (int i = 0; i < 5; i++) {
                View label = holder.labelsContainer.getChildAt(i);
                if (i < labelCount) {
                    label.setVisibility(View.VISIBLE);
                    ((TextView) label).setText(item.getTags().get(i));
                } else {
                    label.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 until the first successful load, so the list starts empty.
            return items == null ? 0 : items.size();
        }
    }
}
