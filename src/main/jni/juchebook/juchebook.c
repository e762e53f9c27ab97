/*
 * libjuchebook: the text engine behind DataManager's natives. It loads an item of the card's
 * book data (or the whole help text), breaks it into rows and pages for the reader, and hands
 * out rows, justification, page and position look-ups, read-aloud stretches and bookmarks.
 * Card formats (README, "The card"): the .jdx index is UTF-8 text, one tab-separated line a
 * row, and the .jat file holds the UTF-8 texts (and the help pictures) at the offsets it gives.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ROW_LEN 127
#define FEFF 0xFEFF

typedef struct {
	int start, len, width, height;
	int font;          /* font code in effect at the row's start */
	char para_start;   /* the row begins a paragraph (indented) */
	char no_justify;   /* paragraph's last row, centred or right-aligned row */
} Row;

typedef struct {
	jchar *text;
	int len;
	int help;
	int font_size;     /* usual size the text was ordered with */
	Row *rows;
	int nrows;
	int *pages;        /* first row of each page */
	int npages;
	char **titles;     /* the loaded item's volume, as gettitles hands them out */
	int ntitles;
} Text;

static Text book, help_text;
static short metrics[3][96];
static int metrics_size[3] = {256, 256, 256};

static Text *ctx(jboolean help) { return help ? &help_text : &book; }

static void free_rows(Text *t)
{
	free(t->rows); t->rows = NULL; t->nrows = 0;
	free(t->pages); t->pages = NULL; t->npages = 0;
}

static void free_text(Text *t)
{
	int i;
	free(t->text); t->text = NULL; t->len = 0;
	free_rows(t);
	for (i = 0; i < t->ntitles; i++) free(t->titles[i]);
	free(t->titles); t->titles = NULL; t->ntitles = 0;
}

/* ---- files ---- */

static char *read_file(const char *path, long offset, long length, long *out_len)
{
	FILE *f = fopen(path, "rb");
	char *buf;
	if (!f) return NULL;
	if (length < 0) {
		fseek(f, 0, SEEK_END);
		length = ftell(f) - offset;
	}
	buf = malloc(length + 1);
	fseek(f, offset, SEEK_SET);
	length = (long)fread(buf, 1, length, f);
	fclose(f);
	buf[length] = 0;
	if (out_len) *out_len = length;
	return buf;
}

/* Splits a line on tabs in place; returns the number of fields. */
static int split_tabs(char *line, char **fields, int max)
{
	int n = 0;
	char *p = line;
	fields[n++] = p;
	while (n < max && (p = strchr(p, '\t')) != NULL) {
		*p++ = 0;
		fields[n++] = p;
	}
	return n;
}

/* UTF-8 to UTF-16; returns the number of UTF-16 units written to out (sized len + 1). */
static int utf8_to_utf16(const unsigned char *s, long len, jchar *out)
{
	long i = 0;
	int n = 0;
	while (i < len) {
		unsigned c = s[i];
		unsigned cp;
		int extra;
		if (c < 0x80) { cp = c; extra = 0; }
		else if ((c & 0xE0) == 0xC0) { cp = c & 0x1F; extra = 1; }
		else if ((c & 0xF0) == 0xE0) { cp = c & 0x0F; extra = 2; }
		else { cp = c & 0x07; extra = 3; }
		i++;
		while (extra-- > 0 && i < len) cp = (cp << 6) | (s[i++] & 0x3F);
		if (cp >= 0x10000) {
			cp -= 0x10000;
			out[n++] = (jchar)(0xD800 + (cp >> 10));
			out[n++] = (jchar)(0xDC00 + (cp & 0x3FF));
		} else {
			out[n++] = (jchar)cp;
		}
	}
	return n;
}

static jstring new_string_utf8(JNIEnv *env, const char *s)
{
	long len = (long)strlen(s);
	jchar *buf = malloc((len + 1) * sizeof(jchar));
	int n = utf8_to_utf16((const unsigned char *)s, len, buf);
	jstring r = (*env)->NewString(env, buf, n);
	free(buf);
	return r;
}

static char *jstr(JNIEnv *env, jstring s)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* ---- markup and measuring ---- */

/* Length of the markup token at p ("</C>", "</N>", "</Fnn>", "</Pnn>", or a lone "</"), 0 if none. */
static int markup_len(const Text *t, int p)
{
	if (p + 1 >= t->len || t->text[p] != '<' || t->text[p + 1] != '/') return 0;
	if (p + 2 >= t->len) return 2;
	switch (t->text[p + 2]) {
	case 'C': case 'N': return 4;
	case 'F': case 'P': return 6;
	default: return 2;
	}
}

static int markup_number(const Text *t, int p)
{
	return (t->text[p + 3] - '0') * 10 + (t->text[p + 4] - '0');
}

/* The face (0 Chongbong, 1 Gothic, 2 Gwangmyong) and size of a font code, as BookActivity.FontProc
 * and Help.PaintHelpView set them; returns 0 for a code that leaves the font as it was. */
static int font_of(const Text *t, int code, int *face, int *size)
{
	int usual = t->font_size;
	if (t->help) {
		switch (code) {
		case 0: *face = 0; *size = usual; return 1;
		case 4: *face = 1; *size = usual; return 1;
		case 9: *face = 1; *size = 32; return 1;
		case 10: *face = 0; *size = 32; return 1;
		}
		return 0;
	}
	switch (code) {
	case 0: *face = 0; *size = usual; return 1;
	case 1: *face = 0; *size = usual + 10; return 1;
	case 2: *face = 0; *size = usual - 4; return 1;
	case 3: *face = 0; *size = usual - 2; return 1;
	case 4: *face = 1; *size = usual; return 1;
	case 5: *face = 1; *size = usual + 6; return 1;
	case 6: *face = 2; *size = usual; return 1;
	case 7: *face = 2; *size = usual + 8; return 1;
	case 8: *face = 0; *size = usual + 2; return 1;
	}
	return 0;
}

static int char_width(jchar c, int face, int size)
{
	if (c >= ' ' && c < 127)
		return (int)ceil((double)metrics[face][c - ' '] * size / metrics_size[face]);
	return size;
}

static int line_height(int size) { return size * 3 / 2; }

/* ---- layout ---- */

typedef struct { int code, face, size; } Font;

static void set_font(const Text *t, Font *f, int code)
{
	if (font_of(t, code, &f->face, &f->size)) f->code = code;
}

static void add_row(Text *t, int *cap, Row *r)
{
	if (t->nrows == *cap) {
		*cap = *cap ? *cap * 2 : 256;
		t->rows = realloc(t->rows, *cap * sizeof(Row));
	}
	t->rows[t->nrows++] = *r;
}

/* Breaks the text into rows no wider than width (less the indent on a paragraph's first row) and
 * at most MAX_ROW_LEN positions, breaking after a space where one is found. Markup stays whole. */
static void break_rows(Text *t, int width)
{
	int cap = 0, p = 0, centred = 0, para = 1;
	Font font = {0, 0, t->font_size};
	free_rows(t);
	while (p < t->len) {
		Row row;
		Font start_font = font, f = font;
		int q = p, w = 0, spaces = 0, visible = 0, max_size = 0, right = 0, ends_para = 0, row_centred = centred;
		int avail = width - (para ? 2 * char_width(' ', font.face, font.size) : 0);
		int brk = -1, brk_w = 0, brk_size = 0, brk_centred = 0, brk_right = 0;
		Font brk_font = font;
		while (q < t->len) {
			int m = markup_len(t, q);
			jchar c = t->text[q];
			if (m) {
				if (q + m - p > MAX_ROW_LEN) break;
				if (t->text[q + 2] == 'F' && m == 6) set_font(t, &f, markup_number(t, q));
				else if (t->text[q + 2] == 'C') { centred = 1; row_centred = 1; }
				else if (t->text[q + 2] == 'N') right = 1;
				q += m;
				continue;
			}
			if (c == '\r' && q + 1 < t->len && t->text[q + 1] == '\n') {
				if (q + 2 - p > MAX_ROW_LEN) break;
				q += 2;
				ends_para = 1;
				break;
			}
			if (q + 1 - p > MAX_ROW_LEN) break;
			if (c != FEFF) {
				int cw = char_width(c, f.face, f.size);
				if (c != ' ' && c != 0x3000 && visible && w + spaces + cw > avail) break;
				if (c == ' ' || c == 0x3000) {
					/* a break may follow this space; the row's width leaves trailing spaces out */
					brk = q + 1; brk_w = w; brk_size = max_size; brk_font = f; brk_centred = centred; brk_right = right;
					spaces += cw;
				} else {
					w += spaces + cw;
					spaces = 0;
					visible = 1;
				}
				if (f.size > max_size) max_size = f.size;
			}
			q++;
		}
		if (q < t->len && !ends_para && brk > p && brk < q) {
			/* back up to the last space; whatever followed it starts the next row */
			q = brk; w = brk_w; max_size = brk_size; f = brk_font; centred = brk_centred;
			right = brk_right;
		}
		if (q == p) q = p + 1; /* a char wider than the row still takes one */
		row.start = p;
		row.len = q - p;
		row.width = w;
		row.height = line_height(max_size ? max_size : start_font.size);
		row.font = start_font.code;
		row.para_start = (char)para;
		row.no_justify = (char)(ends_para || q >= t->len || row_centred || right);
		add_row(t, &cap, &row);
		font = f;
		para = ends_para;
		if (ends_para) centred = 0;
		p = q;
	}
}

static void group_pages(Text *t, int height)
{
	int r = 0;
	t->pages = malloc((t->nrows + 1) * sizeof(int));
	t->npages = 0;
	while (r < t->nrows) {
		int acc = 0;
		t->pages[t->npages++] = r;
		do {
			acc += t->rows[r].height;
			r++;
		} while (r < t->nrows && acc + t->rows[r].height <= height);
	}
	if (t->npages == 0) t->pages[t->npages++] = 0;
}

static int clamp_page(const Text *t, int page)
{
	if (page < 1) page = 1;
	if (page > t->npages) page = t->npages;
	return page;
}

static int page_pos(const Text *t, int page)
{
	if (t->npages == 0) return 0;
	if (page > t->npages) return t->len;
	page = clamp_page(t, page);
	return t->nrows ? t->rows[t->pages[page - 1]].start : 0;
}

/* ---- JNI: DataManager ---- */

#define DM(name) Java_com_calvonor_juchebook_DataManager_##name

JNIEXPORT void JNICALL DM(setfontmetricsinfo)(JNIEnv *env, jclass cls, jint type, jshortArray widths, jshort size)
{
	if (type < 0 || type > 2) return;
	(*env)->GetShortArrayRegion(env, widths, 0, 96, metrics[type]);
	metrics_size[type] = size > 0 ? size : 256;
}

static char *pos_path(const char *index)
{
	char *p = malloc(strlen(index) + 5);
	sprintf(p, "%s.pos", index);
	return p;
}

static int saved_pos(const char *index, int item)
{
	char *path = pos_path(index);
	FILE *f = fopen(path, "r");
	int it, pos, found = 0;
	free(path);
	if (!f) return 0;
	while (fscanf(f, "%d %d", &it, &pos) == 2)
		if (it == item) found = pos;
	fclose(f);
	return found;
}

static void add_title(Text *t, const char *s)
{
	t->titles = realloc(t->titles, (t->ntitles + 1) * sizeof(char *));
	t->titles[t->ntitles++] = strdup(s);
}

JNIEXPORT jint JNICALL DM(loadtext)(JNIEnv *env, jclass cls, jshort item, jstring jindex, jstring jdata, jboolean help)
{
	Text *t = ctx(help);
	char *index = jstr(env, jindex), *data = jstr(env, jdata);
	char *idx = read_file(index, 0, -1, NULL);
	long offset = -1, length = 0, n;
	char *line, *save = NULL, *f[7];
	int kind = -1, volume = -1, result = 0;
	free_text(t);
	t->help = help;
	if (idx) {
		/* first pass: the item; second: the rows of its volume */
		char *copy = strdup(idx);
		for (line = strtok_r(copy, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
			int nf = split_tabs(line, f, 7);
			if (help && nf >= 3 && strcmp(f[0], "T") == 0) { offset = atol(f[1]); length = atol(f[2]); break; }
			if (!help && nf >= 5 && f[0][0] != '-' && atoi(f[0]) == item) {
				kind = atoi(f[1]); volume = atoi(f[2]); offset = atol(f[3]); length = atol(f[4]);
				break;
			}
		}
		free(copy);
		if (!help && offset >= 0) {
			for (line = strtok_r(idx, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
				char buf[2048];
				int nf = split_tabs(line, f, 7);
				if (nf < 4 || atoi(f[1]) != kind || atoi(f[2]) != volume) continue;
				if (f[0][0] == '-')
					snprintf(buf, sizeof buf, "%s", f[3]);
				else if (nf >= 6)
					snprintf(buf, sizeof buf, "%s[%04d]&&#%d_%d>%s", f[5], atoi(f[0]), kind, volume, nf >= 7 ? f[6] : "");
				else
					continue;
				add_title(t, buf);
			}
		}
		free(idx);
	}
	if (offset >= 0) {
		char *bytes = read_file(data, offset, length, &n);
		if (bytes) {
			t->text = malloc((n + 1) * sizeof(jchar));
			t->len = utf8_to_utf16((unsigned char *)bytes, n, t->text);
			free(bytes);
		}
		if (!help) result = saved_pos(index, item);
	}
	free(index);
	free(data);
	return result;
}

JNIEXPORT jobjectArray JNICALL DM(gettitles)(JNIEnv *env, jclass cls)
{
	jobjectArray arr = (*env)->NewObjectArray(env, book.ntitles, (*env)->FindClass(env, "java/lang/String"), NULL);
	int i;
	for (i = 0; i < book.ntitles; i++) {
		jstring s = new_string_utf8(env, book.titles[i]);
		(*env)->SetObjectArrayElement(env, arr, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return arr;
}

JNIEXPORT jint JNICALL DM(ordertext)(JNIEnv *env, jclass cls, jshort width, jshort height, jint size, jboolean help, jshortArray pages)
{
	Text *t = ctx(help);
	t->font_size = size;
	break_rows(t, width);
	if (height > 0) group_pages(t, height);
	if (pages) {
		jshort np = (jshort)t->npages;
		(*env)->SetShortArrayRegion(env, pages, 0, 1, &np);
	}
	return t->nrows;
}

static jcharArray row_chars(JNIEnv *env, const Text *t, int row)
{
	/* two zeros follow the row, for the drawing code looks one or two chars ahead */
	int len = (row >= 0 && row < t->nrows) ? t->rows[row].len : 0;
	jcharArray arr = (*env)->NewCharArray(env, len + 2);
	if (len) (*env)->SetCharArrayRegion(env, arr, 0, len, t->text + t->rows[row].start);
	return arr;
}

JNIEXPORT jcharArray JNICALL DM(exportrow)(JNIEnv *env, jclass cls, jshortArray width, jbyteArray length, jbyteArray height, jint row, jboolean help)
{
	Text *t = ctx(help);
	jshort w = 0;
	jbyte l = 0, h = 0;
	if (row >= 0 && row < t->nrows) {
		w = (jshort)t->rows[row].width;
		l = (jbyte)t->rows[row].len;
		h = (jbyte)t->rows[row].height;
	}
	(*env)->SetShortArrayRegion(env, width, 0, 1, &w);
	(*env)->SetByteArrayRegion(env, length, 0, 1, &l);
	(*env)->SetByteArrayRegion(env, height, 0, 1, &h);
	return row_chars(env, t, row);
}

JNIEXPORT jint JNICALL DM(calcrowjustify)(JNIEnv *env, jclass cls, jint row, jshort width, jshortArray common, jshortArray remain, jboolean help)
{
	Text *t = ctx(help);
	jshort c = 0, r = 0;
	int jpos = 0;
	if (row >= 0 && row < t->nrows && !t->rows[row].no_justify) {
		const Row *rw = &t->rows[row];
		int i = 0, gaps = 0, last = -1, first = -1;
		/* the gaps follow each visible char from the first to the one before the last */
		while (i < rw->len) {
			int m = markup_len(t, rw->start + i);
			jchar ch = t->text[rw->start + i];
			if (m) { i += m; continue; }
			if (ch != ' ' && ch != 0x3000 && ch != FEFF && ch != '\r' && ch != '\n') {
				if (first < 0) first = i;
				last = i;
			}
			i++;
		}
		if (first >= 0) {
			jpos = first;
			for (i = first; i < last; ) {
				int m = markup_len(t, rw->start + i);
				jchar ch = t->text[rw->start + i];
				if (m) { i += m; continue; }
				if (ch != 0x3000 && ch != FEFF) gaps++;
				i++;
			}
		}
		if (gaps > 0) {
			int spread = width - rw->width;
			c = (jshort)(spread / gaps);
			r = (jshort)(spread - c * gaps);
		}
	}
	(*env)->SetShortArrayRegion(env, common, 0, 1, &c);
	(*env)->SetShortArrayRegion(env, remain, 0, 1, &r);
	return jpos;
}

JNIEXPORT jint JNICALL DM(getrowfrompage)(JNIEnv *env, jclass cls, jshort page, jintArray font, jbooleanArray indent)
{
	int row = 0;
	jint f = 0;
	jboolean in = JNI_TRUE;
	if (book.npages > 0) {
		row = book.pages[clamp_page(&book, page) - 1];
		f = book.rows[row].font;
		in = book.rows[row].para_start ? JNI_TRUE : JNI_FALSE;
	}
	(*env)->SetIntArrayRegion(env, font, 0, 1, &f);
	(*env)->SetBooleanArrayRegion(env, indent, 0, 1, &in);
	return row;
}

JNIEXPORT jint JNICALL DM(getposfrompage)(JNIEnv *env, jclass cls, jshort page)
{
	return page_pos(&book, clamp_page(&book, page));
}

JNIEXPORT jshort JNICALL DM(getpagefrompos)(JNIEnv *env, jclass cls, jint pos)
{
	int page = 1;
	while (page < book.npages && page_pos(&book, page + 1) <= pos) page++;
	return (jshort)page;
}

JNIEXPORT jint JNICALL DM(getnextpagecodepos)(JNIEnv *env, jclass cls, jshort page, jbyteArray add)
{
	jbyte a = 0;
	int p = clamp_page(&book, page);
	if (p < book.npages) a = (jbyte)book.rows[book.pages[p]].len;
	(*env)->SetByteArrayRegion(env, add, 0, 1, &a);
	return page_pos(&book, p + 1);
}

JNIEXPORT jint JNICALL DM(getrowfrompos)(JNIEnv *env, jclass cls, jint pos)
{
	int r = 0;
	while (r + 1 < book.nrows && book.rows[r + 1].start <= pos) r++;
	return r;
}

JNIEXPORT jcharArray JNICALL DM(exportrowbypt)(JNIEnv *env, jclass cls, jshort page, jshort y, jintArray result)
{
	int row = 0, end, acc = 0;
	jint res[2] = {0, 0};
	if (book.npages > 0) {
		int p = clamp_page(&book, page);
		row = book.pages[p - 1];
		end = p < book.npages ? book.pages[p] : book.nrows;
		while (row + 1 < end && acc + book.rows[row].height <= y) {
			acc += book.rows[row].height;
			row++;
		}
		res[0] = row - book.pages[p - 1];
		res[1] = book.rows[row].height;
	}
	(*env)->SetIntArrayRegion(env, result, 0, 2, res);
	return row_chars(env, &book, book.npages > 0 ? row : -1);
}

static int is_sentence_end(jchar c)
{
	return c == '.' || c == '?' || c == '!' || c == 0x3002;
}

JNIEXPORT jcharArray JNICALL DM(getvoicetext)(JNIEnv *env, jclass cls, jint pos, jintArray ret)
{
	jint covered = -1;
	jcharArray arr = NULL;
	if (pos >= 0 && pos < book.len) {
		jchar *out = malloc((book.len - pos + 1) * sizeof(jchar));
		int n = 0, p = pos, spoken = 0;
		while (p < book.len) {
			int m = markup_len(&book, p);
			jchar c = book.text[p];
			if (m) { p += m; continue; }
			if (c == '\r' && p + 1 < book.len && book.text[p + 1] == '\n') { p += 2; break; }
			p++;
			if (c == FEFF || c == '\r' || c == '\n') continue;
			out[n++] = c;
			if (c != ' ' && c != 0x3000) spoken = 1;
			if (is_sentence_end(c)) break;
		}
		covered = p - pos;
		if (spoken) {
			arr = (*env)->NewCharArray(env, n);
			(*env)->SetCharArrayRegion(env, arr, 0, n, out);
		}
		free(out);
	}
	(*env)->SetIntArrayRegion(env, ret, 0, 1, &covered);
	return arr;
}

JNIEXPORT jint JNICALL DM(getrealcharnums)(JNIEnv *env, jclass cls, jint pos, jint n)
{
	int p = pos;
	while (p < book.len && n > 0) {
		int m = markup_len(&book, p);
		jchar c = book.text[p];
		if (m) { p += m; continue; }
		p++;
		if (c != FEFF && c != '\r' && c != '\n') n--;
	}
	return p - pos;
}

JNIEXPORT void JNICALL DM(savepos)(JNIEnv *env, jclass cls, jshort item, jint pos, jstring jindex)
{
	char *index = jstr(env, jindex), *path = pos_path(index);
	FILE *f = fopen(path, "r");
	int it, p, n = 0, cap = 16, i;
	int (*entries)[2] = malloc(cap * sizeof *entries);
	if (f) {
		while (fscanf(f, "%d %d", &it, &p) == 2) {
			if (it == item) continue;
			if (n == cap) entries = realloc(entries, (cap *= 2) * sizeof *entries);
			entries[n][0] = it; entries[n][1] = p; n++;
		}
		fclose(f);
	}
	f = fopen(path, "w");
	if (f) {
		for (i = 0; i < n; i++) fprintf(f, "%d %d\n", entries[i][0], entries[i][1]);
		fprintf(f, "%d %d\n", item, pos);
		fclose(f);
	}
	free(entries);
	free(path);
	free(index);
}

JNIEXPORT jbyteArray JNICALL DM(loadjpg)(JNIEnv *env, jclass cls, jshort id, jstring jindex, jstring jdata, jintArray size)
{
	char *index = jstr(env, jindex), *data = jstr(env, jdata);
	char *idx = read_file(index, 0, -1, NULL), *line, *save = NULL, *f[4];
	jbyteArray arr = NULL;
	jint len = 0;
	if (idx) {
		for (line = strtok_r(idx, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
			if (split_tabs(line, f, 4) == 4 && strcmp(f[0], "P") == 0 && atoi(f[1]) == id) {
				long n;
				char *bytes = read_file(data, atol(f[2]), atol(f[3]), &n);
				if (bytes) {
					len = (jint)n;
					arr = (*env)->NewByteArray(env, len);
					(*env)->SetByteArrayRegion(env, arr, 0, len, (jbyte *)bytes);
					free(bytes);
				}
				break;
			}
		}
		free(idx);
	}
	(*env)->SetIntArrayRegion(env, size, 0, 1, &len);
	free(index);
	free(data);
	return arr;
}

JNIEXPORT void JNICALL DM(freememory)(JNIEnv *env, jclass cls) { free_text(&book); }

JNIEXPORT void JNICALL DM(freehelp)(JNIEnv *env, jclass cls) { free_text(&help_text); }
