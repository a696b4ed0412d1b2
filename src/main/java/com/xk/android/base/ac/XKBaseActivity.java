package com.xk.android.base.ac;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.xk.android.base.util.DialogConfig;
import com.xk.android.base.util.StringUtils;

public abstract class XKBaseActivity extends ActionBarActivity {

	private boolean resumed;

	// BEGIN ABSTRACT METHODS
	public abstract boolean isFullscreen();

	protected abstract int getLayoutId();

	protected abstract int getRootViewId();

	protected abstract void releaseReferences();

	public abstract void onBackKeyPressed();

	// END ABSTRACT METHODS

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (isFullscreen()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setupWindow();

		if (getLayoutId() > 0) {
			setContentView(getLayoutId());
		}

	}

	protected void setupWindow() {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		ActivityUtils.setCurrentActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityUtils.register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			processed = true;
			onBackKeyPressed();
		} else {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	@Override
	protected void onDestroy() {
		resumed = false;
		unbindViews();
		ActivityUtils.unregister(this);
		super.onDestroy();
	}

	public Context getActivityContext() {
		return XKBaseActivity.this;
	}

	public void showDialog(final DialogConfig config) {
		showDialog(config, true);
	}

	@SuppressLint("NewApi")
	public void showDialog(final DialogConfig config, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivityContext());
		if (!StringUtils.isEmpty(config.getTitle())) {
			builder.setTitle(config.getTitle());
		} else if (config.getTitleResId() > 0) {
			builder.setTitle(config.getTitleResId());
		}
		if (!StringUtils.isEmpty(config.getMessage())) {
			builder.setMessage(config.getMessage());
		} else if (config.getMessageResId() > 0) {
			builder.setMessage(config.getMessageResId());
		}
		// Positive
		if (!StringUtils.isEmpty(config.getPositiveText())) {
			builder.setPositiveButton(config.getPositiveText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (config.getListener() != null) {
						config.getListener().onPositiveClick();
					}
				}
			});
		} else if (config.getPositiveResId() > 0) {
			builder.setPositiveButton(config.getPositiveResId(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (config.getListener() != null) {
						config.getListener().onPositiveClick();
					}
				}
			});
		}
		// negative
		if (!StringUtils.isEmpty(config.getNegativeText())) {
			builder.setNegativeButton(config.getNegativeText(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (config.getListener() != null) {
						config.getListener().onNegativeClick();
					}
				}
			});
		} else if (config.getNegativeResId() > 0) {
			builder.setNegativeButton(config.getNegativeResId(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (config.getListener() != null) {
						config.getListener().onNegativeClick();
					}
				}
			});
		}

		Dialog dialog = builder.create();
		config.setDialog(dialog);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (config.getListener() != null) {
					config.getListener().onNegativeClick();
				}
			}
		});
		dialog.show();
	}

	private void unbindViews() {
		try {
			releaseReferences();

			final View root = this.findViewById(getRootViewId());

			unbindView(root);
		} catch (Exception e) {
			Log.e("ERROR", "Unbind References" + e.toString());
		}
	}

	private void unbindView(final View view) {
		try {
			if (view != null && view instanceof ViewGroup) {
				unbindChildren((ViewGroup) view);
			}
		} catch (final Throwable e) {
		}
	}

	protected void unbindChildren(ViewGroup viewGroup) {
		if (viewGroup != null) {
			final int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View child = viewGroup.getChildAt(i);
				clearListeners(child);
				if (child instanceof ViewGroup) {
					unbindChildren((ViewGroup) child);
				}
			}
			try {
				viewGroup.removeAllViews();
			} catch (final Throwable e) {
			}
		}
	}

	@SuppressLint("NewApi")
	private void clearListeners(final View view) {
		if (view != null) {
			try {
				view.setOnClickListener(null);
			} catch (final Throwable e) {
			}
			try {
				view.setOnCreateContextMenuListener(null);
			} catch (final Throwable e) {
			}
			try {
				view.setOnFocusChangeListener(null);
			} catch (final Throwable e) {
			}
			try {
				view.setOnKeyListener(null);
			} catch (final Throwable e) {
			}
			try {
				view.setOnLongClickListener(null);
			} catch (final Throwable e) {
			}
			try {
				view.setOnClickListener(null);
			} catch (final Throwable e) {
			}

			final Drawable drawable = view.getBackground();
			if (drawable != null) {
				drawable.setCallback(null);
			}

			if (view instanceof ImageView) {
				final ImageView imageView = (ImageView) view;
				final Drawable draw = imageView.getDrawable();
				if (draw != null) {
					draw.setCallback(null);
				}
				imageView.setImageDrawable(null);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					imageView.setBackgroundDrawable(null);
				} else {
					imageView.setBackground(null);
				}
			}

			if (view instanceof WebView) {
				((WebView) view).destroyDrawingCache();
				((WebView) view).destroy();
			}
		}
	}

}
