/*
 * Holds a question with a title, a summary and a list of Answer choices, each with a letter and an
 * int score, all read from JSON. The two factories fill different subsets. getInstance builds the
 * answers and leaves Score null. getMyInstance reads a different key set and leaves AnswerList
 * null. Callers therefore need to use the getters that match the factory that built the object.
 */
package com.melnoza.dream.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionEntity implements Serializable {
	/**
	 * Text rather than an int, unlike Answer.Score; only getMyInstance sets it.
	 */
	private String Score;
	private int Id;
	private String Title;
	private String Summary;
	private ArrayList<Answer> AnswerList;

	public String getScore() {
		return Score;
	}

	public void setScore(String score) {
		Score = score;
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getSummary() {
		return Summary;
	}

	public void setSummary(String summary) {
		Summary = summary;
	}

	public ArrayList<Answer> getAnswerList() {
		return AnswerList;
	}

	public void setAnswerList(ArrayList<Answer> answerList) {
		AnswerList = answerList;
	}

	public static class Answer implements Serializable {
		private int Id;
		private String Title;
		private String Letter;
		private String Summary;
		private int Score;

		public int getId() {
			return Id;
		}

		public void setId(int id) {
			Id = id;
		}

		public String getTitle() {
			return Title;
		}

		public void setTitle(String title) {
			Title = title;
		}

		public String getLetter() {
			return Letter;
		}

		public void setLetter(String letter) {
			Letter = letter;
		}

		public String getSummary() {
			return Summary;
		}

		public void setSummary(String summary) {
			Summary = summary;
		}

		public int getScore() {
			return Score;
		}

		public void setScore(int score) {
			Score = score;
		}

		public Answer(int id, String title, String letter, String summary,
				int score) {
			Id = id;
			Title = title;
			Letter = letter;
			Summary = summary;
			Score = score;
		}

		/**
		 * All five keys are required; Id and Score must be readable as ints.
		 */
		public static Answer getInstance(JSONObject ob) throws JSONException {
			return new Answer(ob.getInt("Id"), ob.getString("Title"),
					ob.getString("Letter"), ob.getString("Summary"),
					ob.getInt("Score"));
		}
	}

	public static QuestionEntity getInstance(JSONObject ob)
			throws JSONException {
		QuestionEntity entity = new QuestionEntity();
		entity.setId(ob.getInt("Id"));
		entity.setTitle(ob.getString("Title"));
		entity.setSummary(ob.getString("Summary"));
		// The array key is Answer, singular. Each element becomes one Answer in array order, and
		// any bad element aborts the whole question.
		JSONArray array = ob.getJSONArray("Answer");
		ArrayList<Answer> list = new ArrayList<Answer>();
		for (int i = 0; i < array.length(); i++) {
			list.add(Answer.getInstance(array.getJSONObject(i)));
		}
		entity.setAnswerList(list);
		return entity;
	}
	/**
	 * Id here comes from the ClassId key and Summary from AddDate. For these objects getSummary
	 * returns that date text and getAnswerList returns null.
	 */
	public static QuestionEntity getMyInstance(JSONObject ob) throws JSONException {
		QuestionEntity entity = new QuestionEntity();
		entity.setId(ob.getInt("ClassId"));
		entity.setTitle(ob.getString("Title"));
		entity.setSummary(ob.getString("AddDate"));
		entity.setScore(ob.getString("Score"));
		return entity;
	}
}
