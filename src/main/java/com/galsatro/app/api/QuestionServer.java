/*
 * Builds the ApiHandlers for the help centre: one lists the question groups and one lists the
 * questions in a group.
 */
package com.galsatro.app.api;

import com.galsatro.app.api.request.JsonRequest;
import com.galsatro.app.data.QuestionGroupList;
import com.galsatro.app.data.QuestionList;

/**
 * 帮助中心
 */
public class QuestionServer extends ApiServer {

    /**
     * The payload is empty because the groups endpoint takes no parameters.
     */
    public ApiHandler<QuestionGroupList> fetchGroups() {
        JsonRequest payload = new JsonRequest();
        return new ApiHandler<>("question_group/get", payload, QuestionGroupList.class);
    }

    public ApiHandler<QuestionList> fetchQuestions(int groupId) {
        JsonRequest payload = new JsonRequest();
        payload.add("question_group_id", groupId);
        return new ApiHandler<>("question/get", payload, QuestionList.class);
    }
}
