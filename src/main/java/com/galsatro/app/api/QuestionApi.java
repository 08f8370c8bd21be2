/*
 * Builds requests for the question groups, with no parameters, and for the questions of one group,
 * whose id is sent as question_group_id.
 */
package com.galsatro.app.api;

import com.galsatro.app.data.QuestionGroupList;
import com.galsatro.app.data.QuestionList;

import unnamed.SignedParamsBuilder;

public class QuestionApi extends ApiServer {
    public ApiHandler getQuestionGroups() {
        SignedParamsBuilder params = new SignedParamsBuilder();
        return new ApiHandler("question_group/get", params, QuestionGroupList.class);
    }

    public ApiHandler getQuestions(int groupId) {
        SignedParamsBuilder params = new SignedParamsBuilder();
        params.addParam("question_group_id", groupId);

        return new ApiHandler("question/get", params, QuestionList.class);
    }
}
