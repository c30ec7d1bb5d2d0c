/* Stand-in for the Facebook SDK's GameRequestContent: what a game request dialog sends
 * (recipients, title, message, object id, action type). */
package com.facebook.share.model;

public final class GameRequestContent {

	public enum ActionType {
		SEND,
		ASKFOR,
		TURN
	}

	private final String objectId;
	private final ActionType actionType;
	private final String to;
	private final String title;
	private final String message;

	private GameRequestContent(Builder builder) {
		this.objectId = builder.objectId;
		this.actionType = builder.actionType;
		this.to = builder.to;
		this.title = builder.title;
		this.message = builder.message;
	}

	public String getObjectId() {
		return objectId;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public String getTo() {
		return to;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public static class Builder {
		private String objectId;
		private ActionType actionType;
		private String to;
		private String title;
		private String message;

		public Builder setObjectId(String objectId) {
			this.objectId = objectId;
			return this;
		}

		public Builder setActionType(ActionType actionType) {
			this.actionType = actionType;
			return this;
		}

		public Builder setTo(String to) {
			this.to = to;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(this);
		}
	}
}
