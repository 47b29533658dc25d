/*
 * Models a courseware item and converts it between server JSON, local database rows and a page
 * definition document. fromJson reads full server records and fromJsonItem reads list entries.
 * fromCursor reads database rows whose category columns hold the JSON text from
 * toTopCategoriesJson and toSecondCategoriesJson. fromDefinition builds the courseware and its
 * nested Page objects from a definition, and toJson writes such a definition back while copying
 * the slide page's title, tag, author and author id into this object's fields. The JSON parsers
 * return null on any JSONException rather than a partial object.
 */
package com.melvera.redkangaroo.teacher.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.melvera.redkangaroo.teacher.task.FileCleanupThread;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Courseware {

	// 保存在数据库中的唯一ID
	public int dbId;

	/**
	 * Server id, read from the JSON "id" key or cursor column 1.
	 */
	public String courseId;

	/**
	 * Read from the server key "iscollected" or cursor column 18.
	 */
	public int collected;

	/**
	 * Filled only by fromCursor, from column 21.
	 */
	public int flags;

	/**
	 * Filled only by fromCursor, from column 22.
	 */
	public long timestamp;

	/**
	 * Read from "type" by each JSON parser and from cursor column 7; toJson writes this field, not
	 * a page value, as the definition's "type".
	 */
	public int type;

	/**
	 * Comes from "name" in server JSON but from "title" in a definition, and toJson overwrites it
	 * with the slide page's title.
	 */
	public String name;

	/**
	 * Holds the "topCategory" of each server category entry; fromDefinition leaves it empty.
	 */
	public final ArrayList<Category> topCategories = new ArrayList<Category>();

	/**
	 * Second-level categories from all server entries are appended to this single list, so the top
	 * category each one came under is not kept; a definition's categories all land here.
	 */
	public final ArrayList<Category> secondCategories = new ArrayList<Category>();

	/**
	 * toJson does not read this field; it derives the definition cover from the slide page's first
	 * image.
	 */
	public String cover;

	/**
	 * Set only by fromJson and cursor column 9.
	 */
	public String abstraction;

	/**
	 * Stays 0 when the "share" key is absent or null.
	 */
	public int share = 0;

	/**
	 * Server key "teacherId" or definition key "authorId"; toJson resets it to the slide page's
	 * author id, or "" when that is null.
	 */
	public String teacherId;

	/**
	 * Server key "teacherName" or definition key "author"; toJson resets it to the slide page's
	 * author, or "" when that is null.
	 */
	public String teacherName;

	/**
	 * toJson writes the current time as "createTime" instead of this value.
	 */
	public long createTime;

	public long syncTime;

	public long size;

	/**
	 * Server "storepath"; both server parsers derive uuid from it by passing it through
	 * JsonUtils.getFileName and then JsonUtils.removeExtension.
	 */
	public String storePath;

	/**
	 * "like" is read without a null check in fromJson, so a record lacking it fails the whole
	 * parse.
	 */
	public int likeCount;

	public int dislikeCount;

	public String tag;

	/**
	 * Filled only by fromDefinition and consumed by toJson; the server and database parsers leave
	 * it empty.
	 */
	public final ArrayList<Page> pages = new ArrayList<Page>();

	// 全局唯一ID
	public String uuid;

	public int competitive;

	public String md5;

	/**
	 * Read here only through getDetailCount, which also requires detailLoaded to be true.
	 */
	public Download detail;

	public boolean detailLoaded = false;

	public boolean selected;

	/**
	 * Returns detail.retryCount only when detailLoaded is set and detail is non-null, so an
	 * unloaded or missing download record counts as 0.
	 */
	public final int getDetailCount() {
		if (detailLoaded && detail != null) {
			return detail.retryCount;
		} else {
			return 0;
		}
	}

	/**
	 * Writes each top category as an {id, name} object, which is the text fromCursor parses from
	 * column 5; description, cover and parent id are dropped. An empty list gives "[]", and a
	 * JSONException ends the loop but the array built so far is still returned.
	 */
	public final String toTopCategoriesJson() {
		final JSONArray array = new JSONArray();
		try {
			for (Category category : topCategories) {
				final JSONObject object = new JSONObject();
				object.put("id", category.categoryId);
				object.put("name", category.name);
				array.put(object);
			}
		} catch (JSONException e) {
		}
		return array.toString();
	}

	/**
	 * Same format as toTopCategoriesJson, applied to secondCategories, matching cursor column 6.
	 */
	public final String toSecondCategoriesJson() {
		final JSONArray array = new JSONArray();
		try {
			for (Category category : secondCategories) {
				final JSONObject object = new JSONObject();
				object.put("id", category.categoryId);
				object.put("name", category.name);
				array.put(object);
			}
		} catch (JSONException e) {
		}
		return array.toString();
	}

	/**
	 * Builds the definition document that fromDefinition reads: a "pages" array, plus top-level
	 * fields that are taken only from a TEMPLATE_SLIDE page. Returns null when a slide page lacks
	 * a title, categories or an image, or when any other page lacks a title. A courseware with no
	 * slide page yields only the pages array.
	 */
	public final String toJson(Context context) {
		try {
			final JSONObject object = new JSONObject();
			final JSONArray array = new JSONArray();
			// The array is attached before it is filled; later puts still show in the output
			// because the object holds this same array instance.
			object.put("pages", array);

			for (Page page : pages) {
				if (page.template == Page.TEMPLATE_SLIDE) {
					if (page.title != null && page.title.length() != 0) {
						// The assignment also updates name, and the change stays even if a later
						// check makes the method return null.
						object.put("title", name = page.title);
					} else {
						// "name为空,返回"
						return null;
					}

					if (page.tag != null && page.tag.length() != 0) {
						// tag is updated only for a non-empty page tag; otherwise the field keeps
						// its old value while the output gets "".
						object.put("tag", tag = page.tag);
					} else {
						object.put("tag", "");
					}

					if (page.categories.size() > 0) {
						final JSONArray categoriesarray = new JSONArray();
						for (Category c : page.categories) {
							final JSONObject categoryobject = new JSONObject();
							categoryobject.put("id", c.categoryId);
							categoryobject.put("name", c.name);
							categoriesarray.put(categoryobject);
						}
						object.put("categories", categoriesarray);
					} else {
						// "categories为空,返回"
						return null;
					}

					object.put("type", type);

					// The cover is the first image. An http URL is kept whole; otherwise the value
					// is the page uuid followed by what JsonUtils.getExtension returns for that
					// image path.
					if (page.images != null && page.images.size() != 0) {
						if (page.images.get(0).startsWith("http")) {
							object.put("cover", page.images.get(0));
						} else {
							object.put("cover", page.uuid
									+ JsonUtils.getExtension(page.images.get(0)));
						}
					} else {
						// "cover为空,返回"
						return null;
					}

					if (page.author != null) {
						object.put("author", page.author);
						teacherName = page.author;
					} else {
						object.put("author", "");
						teacherName = "";
					}

					if (page.authorId != null) {
						object.put("authorId", page.authorId);
						teacherId = page.authorId;
					} else {
						object.put("authorId", "");
						teacherId = "";
					}

					// The definition's createTime is the moment of serialization, not the
					// createTime field.
					object.put("createTime", TimeUtils.currentTimeMillis());

					// The slide page is also written into the pages array. Its image array holds
					// only the first image, converted the same way as the cover, or is empty.
					final JSONObject json = new JSONObject();
					json.put("uuid", page.uuid);
					json.put("template", page.template);

					if (page.title != null && page.title.length() != 0) {
						json.put("title", page.title);
					} else {
						json.put("title", "");
					}

					if (page.tag != null && page.tag.length() != 0) {
						json.put("tag", page.tag);
					} else {
						json.put("tag", "");
					}

					final JSONArray catagoriesarray = new JSONArray();
					for (Category c : page.categories) {
						final JSONObject categoryobject = new JSONObject();
						categoryobject.put("id", c.categoryId);
						categoryobject.put("name", c.name);
						catagoriesarray.put(categoryobject);
					}
					json.put("categories", catagoriesarray);

					if (page.author != null && page.author.length() != 0) {
						json.put("author", page.author);
					} else {
						json.put("author", "");
					}

					final JSONArray imagearray = new JSONArray();
					if (page.images != null && page.images.size() != 0) {
						if (page.images.get(0).startsWith("http")) {
							imagearray.put(page.images.get(0));
							json.put("image", imagearray);
						} else {
							imagearray.put(page.uuid
									+ JsonUtils.getExtension(page.images.get(0)));
							json.put("image", imagearray);
						}
					} else {
						json.put("image", imagearray);
					}

					array.put(json);

				} else {
					// For non-slide pages only the title is mandatory; content, audio and video
					// default to "".
					final JSONObject json = new JSONObject();
					json.put("uuid", page.uuid);
					json.put("template", page.template);
					if (page.title != null && page.title.length() != 0) {
						json.put("title", page.title);
					} else {
						// "title为空,返回"
						return null;
					}

					if (page.content != null && page.content.length() != 0) {
						json.put("content", page.content);
					} else {
						json.put("content", "");
					}

					// "http" URLs are kept whole and other paths are cut to a file name.
					final JSONArray imageArray = new JSONArray();
					if (page.images != null && page.images.size() != 0) {
						for (String image : page.images) {
							if (page.localImage || image.startsWith("http")) {
								if (image.startsWith("http")) {
									imageArray.put(image);
									continue;
								}
								imageArray.put(JsonUtils.getFileName(image));
							} else {
								imageArray.put(JsonUtils.getFileName(image));
							}
						}
						json.put("image", imageArray);
					} else {
						json.put("image", imageArray);
					}

					// A local audio file is referenced by the page uuid plus the source file's
					// extension, not by its own file name; an http URL is kept as is. Video
					// follows the same rule below.
					if (page.audio != null && page.audio.length() != 0) {
						if (page.audio.startsWith("http")) {
							json.put("audio", page.audio);
						} else {
							json.put("audio", page.uuid
									+ JsonUtils.getExtension(page.audio));
						}
					} else {
						json.put("audio", "");
					}

					if (page.video != null && page.video.length() != 0) {
						if (page.video.startsWith("http")) {
							json.put("video", page.video);
						} else {
							json.put("video", page.uuid
									+ JsonUtils.getExtension(page.video));
						}
					} else {
						json.put("video", "");
					}
					array.put(json);
				}
			}
			// The whole document is logged at error level before it is returned.
			String json = object.toString();
			Log.e("rk", "courseware json: " + json);
			return json;
		} catch (JSONException e) {
			Log.e("rk", "can not save courseware: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Parses a full server record. Absent or null keys are skipped and keep their defaults, except
	 * "like" and "dislike", which are read unconditionally; a record without them returns null. A
	 * category entry missing "topCategory" or "secondCategories" also makes the method return
	 * null.
	 */
	public static final Courseware fromJson(JSONObject object) {
		Log.d("devuser", "Courseware createFromJson");
		final Courseware courseware = new Courseware();

		try {
			if (!object.isNull("id")) {
				courseware.courseId = object.getString("id");
			}

			if (!object.isNull("name")) {
				courseware.name = object.getString("name");
			}

			if (!object.isNull("tag")) {
				courseware.tag = object.getString("tag");
			}

			if (!object.isNull("createTime")) {
				courseware.createTime = object.getLong("createTime");
			}

			if (!object.isNull("syncTime")) {
				courseware.syncTime = object.getLong("syncTime");
			}

			// Each entry contributes one top category and all of its second categories; for
			// example, entries with 1 and 3 second categories yield 2 top and 4 second categories.
			if (!object.isNull("categories")) {
				final JSONArray categories = object.getJSONArray("categories");
				final int count = categories.length();
				for (int i = 0; i < count; i++) {
					final JSONObject category = categories.getJSONObject(i);

					final JSONObject topCategory = category
							.getJSONObject("topCategory");
					final Category tc = Category.fromJson(topCategory);
					courseware.topCategories.add(tc);

					final JSONArray secondCategories = category
							.getJSONArray("secondCategories");
					final int secondCount = secondCategories.length();
					for (int j = 0; j < secondCount; j++) {
						final JSONObject secondCategory = secondCategories
								.getJSONObject(j);
						final Category sc = Category
								.fromJson(secondCategory);
						courseware.secondCategories.add(sc);
					}
				}
			}

			if (!object.isNull("type")) {
				courseware.type = object.getInt("type");
			}

			if (!object.isNull("teacherId")) {
				courseware.teacherId = object.getString("teacherId");
			}

			if (!object.isNull("teacherName")) {
				courseware.teacherName = object.getString("teacherName");
			}

			if (!object.isNull("abstraction")) {
				courseware.abstraction = object.getString("abstraction");
			}

			if (!object.isNull("size")) {
				courseware.size = object.getLong("size");
			}

			if (!object.isNull("storepath")) {
				courseware.storePath = object.getString("storepath");
				courseware.uuid = JsonUtils.removeExtension(JsonUtils
						.getFileName(courseware.storePath));
				Log.d("rk", "muuid = " + courseware.uuid);
			}

			if (!object.isNull("cover")) {
				courseware.cover = object.getString("cover");
			}

			if (!object.isNull("share")) {
				courseware.share = object.getInt("share");
			}

			if (!object.isNull("md5")) {
				courseware.md5 = object.getString("md5");
			}

			if (!object.isNull("iscollected")) {
				courseware.collected = object.getInt("iscollected");
			}

			if (!object.isNull("competitive")) {
				courseware.competitive = object.getInt("competitive");
			}

			courseware.likeCount = object.getInt("like");
			courseware.dislikeCount = object.getInt("dislike");

		} catch (JSONException e) {
			Log.e("rk", "can not parse courseware: " + e.getMessage());
			return null;
		}

		return courseware;
	}

	/**
	 * Lighter parse for list entries. It handles each field it reads the same way fromJson does,
	 * but it skips abstraction, size, md5, iscollected, like and dislike. Those fields keep their
	 * defaults, and their absence cannot fail this parse.
	 */
	public static final Courseware fromJsonItem(JSONObject object) {
		final Courseware courseware = new Courseware();

		try {
			if (!object.isNull("id")) {
				courseware.courseId = object.getString("id");
			}

			if (!object.isNull("name")) {
				courseware.name = object.getString("name");
			}

			if (!object.isNull("tag")) {
				courseware.tag = object.getString("tag");
			}

			if (!object.isNull("createTime")) {
				courseware.createTime = object.getLong("createTime");
			}

			if (!object.isNull("syncTime")) {
				courseware.syncTime = object.getLong("syncTime");
			}

			if (!object.isNull("storepath")) {
				courseware.storePath = object.getString("storepath");
				courseware.uuid = JsonUtils.removeExtension(JsonUtils
						.getFileName(courseware.storePath));
				Log.d("rk", "muuid = " + courseware.uuid);
			}

			if (!object.isNull("categories")) {
				final JSONArray categories = object.getJSONArray("categories");
				final int count = categories.length();
				for (int i = 0; i < count; i++) {
					final JSONObject category = categories.getJSONObject(i);

					final JSONObject topCategory = category
							.getJSONObject("topCategory");
					final Category tc = Category.fromJson(topCategory);
					courseware.topCategories.add(tc);

					final JSONArray secondCategories = category
							.getJSONArray("secondCategories");
					final int secondCount = secondCategories.length();
					for (int j = 0; j < secondCount; j++) {
						final JSONObject secondCategory = secondCategories
								.getJSONObject(j);
						final Category sc = Category
								.fromJson(secondCategory);
						courseware.secondCategories.add(sc);
					}
				}
			}

			if (!object.isNull("teacherId")) {
				courseware.teacherId = object.getString("teacherId");
			}

			if (!object.isNull("teacherName")) {
				courseware.teacherName = object.getString("teacherName");
			}

			if (!object.isNull("type")) {
				courseware.type = object.getInt("type");
			}

			if (!object.isNull("cover")) {
				courseware.cover = object.getString("cover");
			}

			if (!object.isNull("share")) {
				courseware.share = object.getInt("share");
			}

			if (!object.isNull("competitive")) {
				courseware.competitive = object.getInt("competitive");
			}

		} catch (JSONException e) {
			Log.e("rk", "can not parse courseware item: " + e.getMessage());
			return null;
		}

		return courseware;
	}

	/**
	 * Maps a row by fixed column positions 0 to 23, so the query must select the columns in
	 * exactly this order. If a category column fails to parse, the error is logged and the
	 * categories read before the failure are kept. Entries that Category.fromJson rejects are
	 * dropped.
	 */
	public static Courseware fromCursor(Cursor cursor) {
		final Courseware courseware = new Courseware();
		courseware.dbId = cursor.getInt(0);
		courseware.courseId = cursor.getString(1);
		courseware.uuid = cursor.getString(2);
		courseware.name = cursor.getString(3);
		courseware.tag = cursor.getString(4);

		final String topCategoriesJson = cursor.getString(5);
		try {
			final JSONArray array = new JSONArray(topCategoriesJson);
			final int count = array.length();
			for (int i = 0; i < count; i++) {
				final Category category = Category.fromJson(array
						.getJSONObject(i));
				if (category != null) {
					courseware.topCategories.add(category);
				}
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parse top category: " + e.getMessage());
		}

		final String secondCategoriesJson = cursor.getString(6);
		try {
			final JSONArray array = new JSONArray(secondCategoriesJson);
			final int count = array.length();
			for (int i = 0; i < count; i++) {
				final Category category = Category.fromJson(array
						.getJSONObject(i));
				if (category != null) {
					courseware.secondCategories.add(category);
				}
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parse second category: " + e.getMessage());
		}
		courseware.type = cursor.getInt(7);
		courseware.cover = cursor.getString(8);
		courseware.abstraction = cursor.getString(9);
		courseware.share = cursor.getInt(10);
		courseware.teacherName = cursor.getString(11);
		courseware.teacherId = cursor.getString(12);
		courseware.createTime = cursor.getLong(13);
		courseware.syncTime = cursor.getLong(14);
		courseware.size = cursor.getLong(15);
		courseware.storePath = cursor.getString(16);
		courseware.md5 = cursor.getString(17);
		courseware.collected = cursor.getInt(18);
		courseware.likeCount = cursor.getInt(19);
		courseware.dislikeCount = cursor.getInt(20);
		courseware.flags = cursor.getInt(21);
		courseware.timestamp = cursor.getLong(22);
		courseware.competitive = cursor.getInt(23);
		return courseware;
	}

	/**
	 * Reads the document toJson writes, with content as the JSON text and folder as the directory
	 * that local page images are resolved against. Every definition category must have "id" and
	 * "name", or the whole parse returns null. Pages that Page.fromJson rejects are skipped
	 * without failing the courseware.
	 */
	public static Courseware fromDefinition(String folder, String content) {
		final Courseware courseware = new Courseware();
		try {
			final JSONObject object = new JSONObject(content);
			if (!object.isNull("title")) {
				courseware.name = object.getString("title");
			}

			if (!object.isNull("tag")) {
				courseware.tag = object.getString("tag");
			}

			if (!object.isNull("categories")) {
				final JSONArray categories = object.getJSONArray("categories");
				final int count = categories.length();
				for (int i = 0; i < count; i++) {
					final JSONObject category = categories.getJSONObject(i);
					final Category secondCategory = new Category();
					secondCategory.categoryId = category.getString("id");
					secondCategory.name = category.getString("name");
					courseware.secondCategories.add(secondCategory);
				}
			}

			if (!object.isNull("cover")) {
				courseware.cover = object.getString("cover");
			}

			if (!object.isNull("type")) {
				courseware.type = object.getInt("type");
			}

			if (!object.isNull("author")) {
				courseware.teacherName = object.getString("author");
			}

			if (!object.isNull("authorId")) {
				courseware.teacherId = object.getString("authorId");
			}
			if (!object.isNull("competitive")) {
				courseware.competitive = object.getInt("competitive");
			}

			if (!object.isNull("pages")) {
				final JSONArray pages = object.getJSONArray("pages");
				final int count = pages.length();
				for (int i = 0; i < count; i++) {
					final JSONObject page = pages.getJSONObject(i);

					final Page pageModel = Page.fromJson(folder, page);
					if (pageModel != null) {
						// Page.fromJson uses folder to resolve images but does not store it, so it
						// is set here.
						pageModel.folder = folder;
						courseware.pages.add(pageModel);
					}
				}
			}

		} catch (JSONException e) {
			Log.e("rk", "can not parse courseware defination: "
					+ e.getMessage());
			return null;
		}
		return courseware;
	}

	/**
	 * One page of a definition. toJson takes the courseware metadata (title, tag, categories,
	 * cover) from TEMPLATE_SLIDE pages, while other pages carry content, images, audio and video.
	 */
	public static final class Page {

		public static final int TEMPLATE_SLIDE = 0;

		public static final int TEMPLATE_ITEM = 1;

		public String folder;

		public String uuid;

		/**
		 * Defaults to 0, which equals TEMPLATE_SLIDE, so a page parsed without "template" is
		 * treated as a slide.
		 */
		public int template;

		public String title;

		public String tag;

		public final ArrayList<Category> categories = new ArrayList<Category>();

		public String author;

		public String authorId;

		public String content;

		public final ArrayList<String> images = new ArrayList<String>();

		public String audio;

		public String video;

		public int order = 0;

		public boolean localImage = false;

		public boolean dirty = false;

		public boolean flag = false;

		/**
		 * Assigns a random 32-character hex id, a UUID with its dashes removed; fromJson replaces
		 * it when the definition has "uuid".
		 */
		public Page() {
			uuid = UUID.randomUUID().toString().replaceAll("-", "");
		}

		@Override
		public String toString() {
			return "Page [mFolder=" + folder + ", mUuid=" + uuid
					+ ", mTemplate=" + template + ", mTitle=" + title
					+ ", mTag=" + tag + ", mAuthor=" + author + ", mAuthorId="
					+ authorId + ", mContent=" + content + ", mImage=" + images
					+ ", mAudio=" + audio + ", mVideo=" + video + "]";
		}

		/**
		 * Starts a FileCleanupThread for this page's template and uuid and returns at once, so the
		 * thread's work may still be running when the caller continues.
		 */
		public final void save(Context context) {
			FileCleanupThread t = new FileCleanupThread(context, template,
					uuid, this);
			t.start();
		}

		/**
		 * template is read before tag because tag is kept only for slide pages.
		 */
		public static final Page fromJson(String folder, JSONObject object) {
			final Page page = new Page();

			try {
				if (!object.isNull("uuid")) {
					page.uuid = object.getString("uuid");
				}

				if (!object.isNull("template")) {
					page.template = object.getInt("template");
				}

				if (!object.isNull("title")) {
					page.title = object.getString("title");
				}

				if (page.template == TEMPLATE_SLIDE) {
					if (!object.isNull("tag")) {
						page.tag = object.getString("tag");
					}
				}

				if (!object.isNull("categories")) {
					final JSONArray categories = object
							.getJSONArray("categories");
					final int count = categories.length();
					for (int i = 0; i < count; i++) {
						final JSONObject category = categories.getJSONObject(i);
						final Category c = new Category();
						c.categoryId = category.getString("id");
						c.name = category.getString("name");
						page.categories.add(c);
					}
				}

				if (!object.isNull("author")) {
					page.author = object.getString("author");
				}

				if (!object.isNull("content")) {
					page.content = object.getString("content");
				}

				// http URLs are kept whole. Other names are resolved under folder and kept as
				// absolute paths only when they name an existing regular file; for example,
				// "a.png" with folder "/x" becomes "/x/a.png". Missing files are dropped silently,
				// so a page can load with fewer images than its definition lists.
				if (!object.isNull("image")) {
					final JSONArray array = object.getJSONArray("image");
					final int imageCount = array.length();
					for (int i = 0; i < imageCount; i++) {
						final String image = array.getString(i);
						if (image.startsWith("http")) {
							page.images.add(image);
						} else {
							final File imageFile = new File(folder, image);
							if (imageFile.exists() && imageFile.isFile()) {
								page.images.add(imageFile.getAbsolutePath());
							}
						}
					}
				}

				// Audio and video are kept as raw strings and, unlike images, are not resolved
				// against folder.
				if (!object.isNull("audio")) {
					page.audio = object.getString("audio");
				}

				if (!object.isNull("video")) {
					page.video = object.getString("video");
				}

			} catch (JSONException e) {
				Log.e("rk", "can not parse page: " + e.getMessage());
				return null;
			}

			return page;
		}

	}

}
