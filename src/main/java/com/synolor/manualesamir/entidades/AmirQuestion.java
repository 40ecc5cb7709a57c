/*
 * Parses one exam question from a JSON object into final fields. Scalar values are read first,
 * then the "answers", "images" and "tags" arrays, and each array element becomes a nested object
 * kept in a list. The nested classes are inner (non-static) classes, so each instance is created
 * inside the question's constructor and is bound to that question. Parsing is all-or-nothing: a
 * missing key or a non-object array element makes an org.json getter throw JSONException, and no
 * question object results.
 */
package com.synolor.manualesamir.entidades;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmirQuestion {

	// Constants
	private static final String		TAG					= "AmirQuestion";
	private static final boolean	D					= true;

	// Data fields
	private final long				id;
	private final int				number;
	private final String			description;
	private final String			subject;
	private final String			topic;
	private final String			comment;
	private final String			year;
	private final ArrayList<AmirAnswer>		answers;
	private final List<AmirQuestionImage>	images;
	private final List<AmirQuestionTag>		tags;

	/**
	 * Every listed key must be present, including all three arrays. An empty array is accepted and
	 * leaves the matching list empty.
	 */
	public AmirQuestion(final JSONObject jsonObject) throws JSONException {
		id = jsonObject.getLong("id");
		number = jsonObject.getInt("number");
		description = jsonObject.getString("description");
		subject = jsonObject.getString("subject");
		topic = jsonObject.getString("topic");
		comment = jsonObject.getString("comment");
		year = jsonObject.getString("year");

		answers = new ArrayList<AmirAnswer>();
		final JSONArray answersArray = jsonObject.getJSONArray("answers");
		// Answers are appended in array order, so index i of the list matches element i of the
		// JSON array; nothing is sorted by the answer number.
		for (int i = 0; i < answersArray.length(); i++) {
			answers.add(new AmirAnswer(answersArray.getJSONObject(i)));
		}

		images = new ArrayList<AmirQuestionImage>();
		final JSONArray imagesArray = jsonObject.getJSONArray("images");
		for (int i = 0; i < imagesArray.length(); i++) {
			images.add(new AmirQuestionImage(imagesArray.getJSONObject(i)));
		}

		tags = new ArrayList<AmirQuestion.AmirQuestionTag>();
		final JSONArray tagsArray = jsonObject.getJSONArray("tags");
		for (int i = 0; i < tagsArray.length(); i++) {
			tags.add(new AmirQuestionTag(tagsArray.getJSONObject(i)));
		}

	}

	public class AmirAnswer {
		private final int		number;
		private final String	description;
		private final boolean	correct;

		/**
		 * Each answer needs "number", "description" and "correct" keys. A missing one throws
		 * JSONException, which passes through the outer loop and aborts the whole question.
		 */
		public AmirAnswer(final JSONObject jsonObject) throws JSONException {
			number = jsonObject.getInt("number");
			description = jsonObject.getString("description");
			correct = jsonObject.getBoolean("correct");
		}

		public int getNumber() {
			return number;
		}

		public String getDescription() {
			return description;
		}

		public boolean isCorrect() {

			return correct;
		}

	}

	public class AmirQuestionImage {

		/**
		 * Constructor
		 * 
		 * @param jsonObject
		 * @throws JSONException
		 */
		public AmirQuestionImage(final JSONObject jsonObject) throws JSONException {

		}

	}

	public class AmirQuestionTag {
		public AmirQuestionTag(final JSONObject jsonObject) throws JSONException {

		}
	}

	public long getId() {
		return id;
	}

	public int getNumber() {
		return number;
	}

	public String getDescription() {
		return description;
	}

	public String getSubject() {
		return subject;
	}

	public String getTopic() {
		return topic;
	}

	public String getComment() {
		return comment;
	}

	public String getYear() {
		return year;
	}

	/**
	 * Returns the question's own list rather than a copy, so changes made by a caller are seen by
	 * every other holder of this question.
	 */
	public ArrayList<AmirAnswer> getAnswers() {
		return answers;
	}

	public List<AmirQuestionImage> getImages() {
		return images;
	}

	public List<AmirQuestionTag> getTags() {
		return tags;
	}

}
