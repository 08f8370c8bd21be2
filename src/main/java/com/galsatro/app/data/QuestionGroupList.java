package com.galsatro.app.data;

/**
 * Fixes ListData's type argument to QuestionGroup as a named, non-generic class.
 */
public class QuestionGroupList extends ListData<QuestionGroup> {
}
