package com.galsatro.app.data;

/**
 * Fixes ListData's type argument to Question as a named, non-generic class.
 */
public class QuestionList extends ListData<Question> {
}
