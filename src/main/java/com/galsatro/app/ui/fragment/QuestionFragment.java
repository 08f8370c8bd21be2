/*
 * Shows help content as a horizontal row of question groups above a vertical list of questions,
 * both fetched through QuestionApi. Loading the groups restores the previously chosen group id,
 * and selecting a group fetches that group's questions. A pull to refresh or the state page's
 * retry reruns the matching load. Each load bumps a sequence counter, and its callbacks drop any
 * result whose number is no longer current, so replies from superseded requests or a destroyed
 * view never touch the lists. The chosen group id and scroll offset survive recreation through the
 * saved-instance bundle, and the refresh spinner stops only once both loads have finished.
 */
package com.galsatro.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.R;
import com.galsatro.app.api.QuestionApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.components.RefreshableView;
import com.galsatro.app.components.StatePage;
import com.galsatro.app.data.Question;
import com.galsatro.app.data.QuestionGroup;
import com.galsatro.app.data.QuestionGroupList;
import com.galsatro.app.data.QuestionList;
import com.galsatro.app.ui.UsageHelpActivity;
import com.galsatro.app.ui.WebActivity;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import unnamed.ApiCallback;
import unnamed.SelectionHolder;
import unnamed.ScrollPositionKeeper;

/**
 * Holds the group and question lists that its two inner adapters read directly, so changes to
 * these lists are followed by notify calls on the adapters.
 */
public class QuestionFragment extends BaseFragment {
    /**
     * Holds the chosen group id across reloads and recreation; onCreate reads back -1 when no id
     * was saved.
     */
    private final SelectionHolder selectionState = new SelectionHolder();
    /**
     * Tracks the scroll offset of the page's NestedScrollView so it can be saved before a list
     * swap and restored afterwards.
     */
    private final ScrollPositionKeeper scrollState = new ScrollPositionKeeper();
    private final ArrayList<QuestionGroup> groups = new ArrayList<>();
    private final ArrayList<Question> questions = new ArrayList<>();
    private RecyclerView.Adapter questionAdapter;
    private RecyclerView.Adapter groupAdapter;
    private RefreshableView refreshableView;
    private StatePage statePage;
    /**
     * Incremented when a request starts and on view destruction. A callback acts only if the
     * number it captured still equals the field, so a later request or onDestroyView silences
     * earlier callbacks.
     */
    private int groupRequestSeq;
    private int questionRequestSeq;
    /**
     * True while the matching request is in flight; updateRefreshing checks both flags before
     * stopping the spinner.
     */
    private boolean loadingGroups;
    private boolean loadingQuestions;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The bundle is null on first creation; afterwards the group id and scroll offset written
        // by onSaveInstanceState are read back, with -1 and 0 when absent.
        if (bundle != null) {
            selectionState.setSelectedId(bundle.getInt("help_group_id", -1));
            scrollState.setScrollPosition(bundle.getInt("help_page_scroll_y", 0));
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View root = inflater.inflate(R.layout.fragment_quesetion, parent, false);
        // Inside UsageHelpActivity the page hides its own heading and stops fitting system windows
        // itself.
        if (getActivity() instanceof UsageHelpActivity) {
            root.setFitsSystemWindows(false);
            root.findViewById(R.id.help_page_heading).setVisibility(View.GONE);
        }
        scrollState.attach((NestedScrollView) root.findViewById(R.id.help_page_scroll));
        // The lists are cleared because the fragment instance can outlive its view; the new
        // adapters must start empty until loadGroups fills them.
        groups.clear();
        questions.clear();
        final RecyclerView rvGroups = (RecyclerView) root.findViewById(R.id.rvQuestionGroup);
        // The group row's saved view state is not used; the selection is rebuilt from
        // selectionState after the groups reload.
        rvGroups.setSaveEnabled(false);
        final RecyclerView rvQuestions = (RecyclerView) root.findViewById(R.id.rv_question_list);
        refreshableView = (RefreshableView) root.findViewById(R.id.niceScrollview);
        statePage = (StatePage) root.findViewById(R.id.stateContainer);
        final LinearLayoutManager questionLayoutManager = new LinearLayoutManager(requireActivity());
        rvGroups.setLayoutManager(new LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false));
        rvQuestions.setLayoutManager(questionLayoutManager);
        groupAdapter = new GroupAdapter();
        questionAdapter = new QuestionAdapter();
        rvGroups.setAdapter(groupAdapter);
        rvQuestions.setAdapter(questionAdapter);
        // A refresh reloads the groups when a group load is already running or no group is
        // selected (selectedPosition below zero); otherwise only the questions of the selected id
        // are fetched again.
        refreshableView.setOnRefreshListener(() -> {
            if (loadingGroups || ((GroupAdapter) groupAdapter).selectedPosition < 0) {
                loadGroups();
            } else {
                loadQuestions(selectionState.getSelectedId());
            }
        });
        // Retry from the error page always restarts from the groups, since questions depend on a
        // group selection.
        statePage.setOnTrgAgainListener(this::loadGroups);
        loadGroups();
        return root;
    }

    public void onDestroyView() {
        scrollState.release();
        // Bumping both counters makes every pending callback fail its sequence check, so none
        // touches statePage or the adapters after the view is gone. The flags are reset because
        // those callbacks will no longer clear them.
        groupRequestSeq++;
        questionRequestSeq++;
        loadingGroups = false;
        loadingQuestions = false;
        super.onDestroyView();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the same keys onCreate reads, so the group choice and scroll offset survive
     * recreation.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("help_group_id", selectionState.getSelectedId());
        bundle.putInt("help_page_scroll_y", scrollState.getScrollY());
    }

    public void loadQuestions(final int groupId) {
        // Example: if requests 3 and 4 are both in flight, only the callbacks of 4 pass the check;
        // a late reply to 3 returns without changing state.
        final int seq = ++questionRequestSeq;
        loadingQuestions = true;
        new QuestionApi().getQuestions(groupId).bind(this).enqueue(new ApiCallback() {
            @Override
            public void onComplete() {
                super.onComplete();
                // Only the current request clears the loading flag, so an old request finishing
                // late cannot stop the spinner for a newer one.
                if (seq != questionRequestSeq) return;
                loadingQuestions = false;
                updateRefreshing();
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                if (seq != questionRequestSeq) return;
                statePage.setPageState(StatePage.PageState.ERROR);
                if (e instanceof SocketTimeoutException) {
                    statePage.setErrorTips(getString(R.string.network_timeout));
                } else {
                    statePage.setDefaultTips();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
                if (seq != questionRequestSeq) return;
                statePage.setPageState(StatePage.PageState.ERROR);
                statePage.setDefaultTips();
            }

            @Override
            public void onSuccess(Object result) {
                // The result is cast to QuestionList; the base class's onSuccess is called from
                // handleQuestions rather than here.
                handleQuestions((QuestionList) result);
            }

            void handleQuestions(QuestionList list) {
                super.onSuccess(list);
                // Besides the sequence check, the result is ignored when a different group has
                // since been picked, so one group's questions never fill another group's list.
                if (seq != questionRequestSeq || groupId != selectionState.getSelectedId()) return;
                // A null body or a null list is routed through onError, which shows the error page
                // with default tips.
                if (list == null || list.getList() == null) {
                    onError(new IllegalStateException("帮助内容为空"));
                } else {
                    statePage.setPageState(StatePage.PageState.NORMAL);
                    // The scroll offset is saved before the data is replaced and restored after
                    // the notify, so the page keeps its place when the list content changes.
                    scrollState.saveScrollPosition();
                    questions.clear();
                    questions.addAll(list.getList());
                    questionAdapter.notifyDataSetChanged();
                    scrollState.restoreScroll();
                }
            }
        });
    }

    public void loadGroups() {
        // A group load also invalidates any running question request and clears its flag, because
        // the question list is emptied and then refilled from the new group selection.
        final int seq = ++groupRequestSeq;
        loadingGroups = true;
        questionRequestSeq++;
        loadingQuestions = false;
        new QuestionApi().getQuestionGroups().bind(this).enqueue(new ApiCallback() {
            @Override
            public void onComplete() {
                super.onComplete();
                if (seq != groupRequestSeq) return;
                loadingGroups = false;
                updateRefreshing();
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                if (seq != groupRequestSeq) return;
                statePage.setPageState(StatePage.PageState.ERROR);
                if (e instanceof SocketTimeoutException) {
                    statePage.setErrorTips(getString(R.string.network_timeout));
                } else {
                    statePage.setDefaultTips();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
                if (seq != groupRequestSeq) return;
                statePage.setPageState(StatePage.PageState.ERROR);
                statePage.setDefaultTips();
            }

            @Override
            public void onSuccess(Object result) {
                handleGroups((QuestionGroupList) result);
            }

            void handleGroups(QuestionGroupList list) {
                super.onSuccess(list);
                if (seq != groupRequestSeq) return;
                if (list == null || list.getList() == null) {
                    onError(new IllegalStateException("帮助分类为空"));
                    return;
                }
                // Drops null groups and groups with negative ids, then passes the remaining ids in
                // order to selectionState to locate the previous choice. restoredIndex is a
                // position in groups, or negative when nothing matches.
                scrollState.saveScrollPosition();
                final int previousGroupId = selectionState.getSelectedId();
                groups.clear();
                ArrayList<QuestionGroup> loadedGroups = list.getList();
                for (QuestionGroup group : loadedGroups) {
                    if (group != null && group.getId() >= 0) {
                        groups.add(group);
                    }
                }
                final int[] ids = new int[groups.size()];
                for (int index = 0; index < ids.length; index++) {
                    ids[index] = groups.get(index).getId();
                }
                int restoredIndex = selectionState.findIndex(ids, true);
                // If the lookup leaves a different group id selected than before, the saved scroll
                // offset belongs to another group, so it is reset to 0.
                if (previousGroupId != selectionState.getSelectedId()) {
                    scrollState.setScrollPosition(0);
                }
                ((GroupAdapter) groupAdapter).selectedPosition = -1;
                // selectedPosition was reset to -1 just before this. Because selectFrom skips a
                // position that is already selected, the reset lets it accept the restored index
                // even when that index equals the old one.
                questions.clear();
                questionAdapter.notifyDataSetChanged();
                groupAdapter.notifyDataSetChanged();
                // With a match, selectFrom marks the row and loads its questions without switching
                // the spinner on, and the row is scrolled into view. With no match, the question
                // list stays empty and only the scroll offset is restored.
                if (restoredIndex >= 0) {
                    ((GroupAdapter) groupAdapter).selectFrom(restoredIndex, false);
                    groupAdapter.notifyItemChanged(restoredIndex);
                    ((RecyclerView) getView().findViewById(R.id.rvQuestionGroup)).scrollToPosition(restoredIndex);
                } else {
                    scrollState.restoreScroll();
                }
                statePage.setPageState(StatePage.PageState.NORMAL);
            }
        });
    }

    /**
     * Called from both onComplete handlers. The spinner stops only when neither groups nor
     * questions are loading; for example, a group load that finishes while the restored group's
     * questions are still loading leaves it spinning.
     */
    private void updateRefreshing() {
        if (!loadingGroups && !loadingQuestions) {
            refreshableView.setRefreshing(false);
        }
    }

    /**
     * Adapter for the horizontal group row; selectedPosition is the highlighted index, or -1 for
     * none.
     */
    private class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {
        private int selectedPosition = -1;

        private QuestionFragment getFragment() {
            return QuestionFragment.this;
        }

        public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new GroupViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.help_question_button, viewGroup, false));
        }

        void bindItem(GroupViewHolder viewHolder, int position) {
            QuestionGroup group = groups.get(position);
            viewHolder.title.setText(group.getName());
            updateItemState(viewHolder, position == selectedPosition);
            // Clicks are ignored while groups are loading, on holders with no adapter position,
            // and on the row already selected. Otherwise both the old and the new rows are rebound
            // so that both highlights update.
            viewHolder.container.setOnClickListener(v -> {
                if (getFragment().loadingGroups) return;
                int adapterPosition = viewHolder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;
                int previousPosition = selectedPosition;
                if (previousPosition == adapterPosition) return;
                selectPosition(adapterPosition);
                if (previousPosition != -1) notifyItemChanged(previousPosition);
                notifyItemChanged(adapterPosition);
            });
        }

        /**
         * Selected rows get white text; other rows use the settings title colour, alongside the
         * container's selected state.
         */
        private void updateItemState(GroupViewHolder viewHolder, boolean selected) {
            viewHolder.container.setSelected(selected);
            viewHolder.title.setTextColor(getResources().getColor(selected ? android.R.color.white : R.color.setting_item_title_color));
        }

        void selectPosition(int position) {
            selectFrom(position, true);
        }

        /**
         * Ignores positions that are out of range or already selected. A new group id resets the
         * scroll offset to 0 before it is stored, and then its questions are loaded.
         * showRefreshing is true for user clicks, so the spinner shows, and false for the restore
         * after a group load.
         */
        void selectFrom(int position, boolean showRefreshing) {
            if (position >= 0 && position < groups.size() && position != selectedPosition) {
                selectedPosition = position;
                int groupId = groups.get(position).getId();
                if (groupId != selectionState.getSelectedId()) {
                    scrollState.setScrollPosition(0);
                }
                selectionState.setSelectedId(groupId);
                if (showRefreshing) {
                    refreshableView.setRefreshing(true);
                }
                loadQuestions(groupId);
            }
        }

        public int getItemCount() {
            return groups.size();
        }

        public void onBindViewHolder(GroupViewHolder groupViewHolder, int position) {
            bindItem(groupViewHolder, position);
        }

        private class GroupViewHolder extends RecyclerView.ViewHolder {
            final View container;
            final TextView title;

            GroupViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.ll_question_button_container);
                title = (TextView) view.findViewById(R.id.tv_question_button);
            }
        }
    }

    /**
     * Adapter for the question list; each tapped row opens either a dialog or a web page.
     */
    private class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {
        private QuestionFragment getFragment() {
            return QuestionFragment.this;
        }

        public QuestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new QuestionViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.fragment_question_item, viewGroup, false));
        }

        void bindItem(QuestionViewHolder viewHolder, int position) {
            Question item = questions.get(position);
            // Each row picks its background by position: a lone item uses the single shape, and
            // otherwise the first, middle and last shapes apply. For example, three items get
            // first, middle, last. The divider is hidden under the last row.
            boolean first = position == 0;
            boolean last = position == getItemCount() - 1;
            int backgroundRes;
            if (first) {
                backgroundRes = last ? R.drawable.bg_help_page_row_single : R.drawable.bg_help_page_row_first;
            } else if (last) {
                backgroundRes = R.drawable.bg_help_page_row_last;
            } else {
                backgroundRes = R.drawable.bg_help_page_row_middle;
            }
            viewHolder.itemLayout.setBackgroundResource(backgroundRes);
            viewHolder.divider.setVisibility(last ? View.GONE : View.VISIBLE);
            viewHolder.itemLayout.setOnClickListener(v -> {
                // Type "dialog" shows the title and content in a CustomDialog whose two buttons
                // both just dismiss it. Any other type, including null, opens WebActivity with the
                // item's url and a title bar.
                if (item.getType() != null && item.getType().equals("dialog")) {
                    // 弹框
                    new CustomDialog.Builder(requireActivity())
                            .setTitle(item.getTitle())
                            .setMessage(item.getContent())
                            .setCancelVisibility(View.GONE)
                            .setPositiveButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss())
                            .setNegativeButton(R.string.btn_i_know, (dialog, which) -> dialog.dismiss())
                            .create().show();
                } else {
                    // 跳转

                    Intent intent = new Intent(requireActivity(), WebActivity.class);
                    intent.putExtra("title_bar", true);
                    intent.putExtra("url", item.getUrl());
                    getFragment().startActivity(intent);
                }

            });
            viewHolder.titleView.setText(item.getTitle());
            // At most MAX_TAGS tags appear, in the first children of tagsContainer. For example, 7
            // tags show the first 5, 2 tags show two children and hide the other three, and no
            // tags hide the whole container. The hide branch clears stale tags left on recycled
            // holders.
            final int MAX_TAGS = 5;
            final int tagsCount = item.getTags() != null ? Math.min(item.getTags().size(), MAX_TAGS) : 0;
            viewHolder.tagsContainer.setVisibility(tagsCount > 0 ? View.VISIBLE : View.GONE);
            for (int tagIndex = 0; tagIndex < MAX_TAGS; tagIndex++) {
                View child = viewHolder.tagsContainer.getChildAt(tagIndex);
                if (tagIndex < tagsCount) {
                    child.setVisibility(View.VISIBLE);
                    ((TextView) child).setText(item.getTags().get(tagIndex));
                } else {
                    child.setVisibility(View.GONE);
                }
            }
        }

        public int getItemCount() {
            return questions.size();
        }

        public void onBindViewHolder(QuestionViewHolder questionViewHolder, int position) {
            bindItem(questionViewHolder, position);
        }

        private class QuestionViewHolder extends RecyclerView.ViewHolder {
            final RelativeLayout itemLayout;
            final TextView titleView;
            final ViewGroup tagsContainer;
            final View divider;

            QuestionViewHolder(View view) {
                super(view);
                itemLayout = (RelativeLayout) view.findViewById(R.id.ll_question_item);
                titleView = (TextView) view.findViewById(R.id.tv_question_title);
                tagsContainer = (ViewGroup) view.findViewById(R.id.question_labels);
                divider = view.findViewById(R.id.question_divider);
            }
        }
    }
}
