/* Stand-in for the Facebook SDK's GameRequestDialog: checks the content has a message, then
 * starts a "com.facebook.share.GAME_REQUEST" intent for result and turns the result that comes
 * back through the CallbackManager into onSuccess / onCancel / onError. No Facebook app, no
 * server. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {

	public static final int REQUEST_CODE = 0xface;

	public static final String ACTION_GAME_REQUEST = "com.facebook.share.GAME_REQUEST";
	public static final String EXTRA_TO = "to";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_OBJECT_ID = "object_id";
	public static final String EXTRA_ACTION_TYPE = "action_type";
	/** Result extra: the id of the request that was sent. */
	public static final String EXTRA_REQUEST = "request";
	/** Result extra: an error message. */
	public static final String EXTRA_ERROR = "error";

	public static final class Result {
		private final String requestId;

		private Result(String requestId) {
			this.requestId = requestId;
		}

		public String getRequestId() {
			return requestId;
		}
	}

	private final Activity activity;
	private FacebookCallback<Result> callback;

	public GameRequestDialog(Activity activity) {
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		this.callback = callback;
		callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				handleResult(callback, resultCode, data);
			}
		});
	}

	public void show(GameRequestContent content) {
		String message = content.getMessage();
		if (message == null || message.length() == 0) {
			if (callback != null) {
				callback.onError(new FacebookException("GameRequestContent requires a message"));
			}
			return;
		}

		Intent intent = new Intent(ACTION_GAME_REQUEST);
		intent.putExtra(EXTRA_TO, content.getTo());
		intent.putExtra(EXTRA_TITLE, content.getTitle());
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_OBJECT_ID, content.getObjectId());
		if (content.getActionType() != null) {
			intent.putExtra(EXTRA_ACTION_TYPE, content.getActionType().name());
		}
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	private static void handleResult(FacebookCallback<Result> callback, int resultCode, Intent data) {
		if (callback == null) return;

		String requestId = (data != null) ? data.getStringExtra(EXTRA_REQUEST) : null;
		String error = (data != null) ? data.getStringExtra(EXTRA_ERROR) : null;

		if (resultCode == Activity.RESULT_OK && requestId != null && requestId.length() > 0) {
			callback.onSuccess(new Result(requestId));
		} else if (resultCode == Activity.RESULT_CANCELED) {
			callback.onCancel();
		} else if (error != null) {
			callback.onError(new FacebookException(error));
		} else if (resultCode == Activity.RESULT_OK) {
			callback.onError(new FacebookException("Game request returned no request id"));
		} else {
			callback.onError(new FacebookException("Game request failed, result code " + resultCode));
		}
	}
}
