/*
 * libsearch: full-text search behind SearchDialog's natives, over the card's index (README,
 * "The card"). The books' text is indexed with markup, line breaks and spaces left out, each
 * char with the items and places it stands at:
 *   JSearch.hdx  the root table, a line per char: "HEX<TAB>first<TAB>count", its entries' lines in JSearch.idx
 *   JSearch.idx  a line per char and item: "item<TAB>offset<TAB>count", its places in JSearch.pdx
 *   JSearch.pdx  the places, space-separated on the line at that offset
 *   JIndex.idx   a line per item: "item<TAB>offset<TAB>length" of its result row in JIndex.jat
 *   JIndex.jat   the result rows, UTF-8: "Title[NNNN]&&#K_V>Subtitle" ("Title[NNNN]&&#4" for kind 4)
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PAGE 100

typedef struct { unsigned code; int first, count; } Root;

static Root *roots;
static int nroots;
static int *hits;
static int nhits;

static char *read_all(const char *path, long *len)
{
	FILE *f = fopen(path, "rb");
	char *buf;
	long n;
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	n = ftell(f);
	fseek(f, 0, SEEK_SET);
	buf = malloc(n + 1);
	n = (long)fread(buf, 1, n, f);
	buf[n] = 0;
	fclose(f);
	if (len) *len = n;
	return buf;
}

static char *jstr(JNIEnv *env, jstring s)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static void free_roots(void)
{
	free(roots); roots = NULL; nroots = 0;
}

#define SD(name) Java_com_calvonor_search_SearchDialog_##name

JNIEXPORT void JNICALL SD(getrootnodenums)(JNIEnv *env, jclass cls, jstring jhdx)
{
	char *path = jstr(env, jhdx), *text = read_all(path, NULL), *line, *save = NULL;
	int cap = 0;
	free_roots();
	free(path);
	if (!text) return;
	for (line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
		Root r;
		if (sscanf(line, "%x\t%d\t%d", &r.code, &r.first, &r.count) != 3) continue;
		if (nroots == cap) roots = realloc(roots, (cap = cap ? cap * 2 : 1024) * sizeof(Root));
		roots[nroots++] = r;
	}
	free(text);
}

JNIEXPORT void JNICALL SD(freesearch)(JNIEnv *env, jclass cls)
{
	free_roots();
	free(hits); hits = NULL; nhits = 0;
}

static const Root *find_root(unsigned code)
{
	int lo = 0, hi = nroots - 1;
	while (lo <= hi) {
		int mid = (lo + hi) / 2;
		if (roots[mid].code == code) return &roots[mid];
		if (roots[mid].code < code) lo = mid + 1; else hi = mid - 1;
	}
	return NULL;
}

typedef struct { int item; long offset; int count; } Entry;

/* The entries of a char: its items, each with where its places stand. */
static Entry *entries_of(unsigned code, char **idx_lines, int nlines, int *n)
{
	const Root *r = find_root(code);
	Entry *e;
	int i;
	*n = 0;
	if (!r) return NULL;
	e = malloc(r->count * sizeof(Entry));
	for (i = 0; i < r->count && r->first + i < nlines; i++)
		if (sscanf(idx_lines[r->first + i], "%d\t%ld\t%d", &e[*n].item, &e[*n].offset, &e[*n].count) == 3) (*n)++;
	return e;
}

static int *places(FILE *pdx, const Entry *e)
{
	int *p = malloc((e->count + 1) * sizeof(int)), i;
	fseek(pdx, e->offset, SEEK_SET);
	for (i = 0; i < e->count; i++)
		if (fscanf(pdx, "%d", &p[i]) != 1) p[i] = -1;
	return p;
}

static int contains(const int *a, int n, int v)
{
	int lo = 0, hi = n - 1;
	while (lo <= hi) {
		int mid = (lo + hi) / 2;
		if (a[mid] == v) return 1;
		if (a[mid] < v) lo = mid + 1; else hi = mid - 1;
	}
	return 0;
}

/* Whether the item holds the query: a place of its first char followed by each next char. */
static int item_holds(FILE *pdx, const jchar *q, int len, const Entry *first, char **idx_lines, int nlines)
{
	int *start = places(pdx, first), nstart = first->count, k, i, found = 0;
	for (k = 1; k < len && nstart > 0; k++) {
		int ne, kept = 0, *p = NULL, np = 0;
		Entry *e = entries_of(q[k], idx_lines, nlines, &ne);
		for (i = 0; i < ne; i++)
			if (e[i].item == first->item) { p = places(pdx, &e[i]); np = e[i].count; break; }
		for (i = 0; i < nstart; i++)
			if (p && contains(p, np, start[i] + k)) start[kept++] = start[i];
		nstart = kept;
		free(p);
		free(e);
	}
	found = nstart > 0;
	free(start);
	return found;
}

JNIEXPORT jint JNICALL SD(getsearchnum)(JNIEnv *env, jclass cls, jcharArray jquery, jint len, jstring jhdx, jstring jpdx, jstring jidx)
{
	char *pdx_path = jstr(env, jpdx), *idx_path = jstr(env, jidx), *idx, *line;
	char **lines = NULL;
	int nlines = 0, cap = 0, i, ne;
	jchar q[64];
	Entry *first;
	FILE *pdx;
	free(hits); hits = NULL; nhits = 0;
	if (len > 64) len = 64;
	(*env)->GetCharArrayRegion(env, jquery, 0, len, q);
	idx = read_all(idx_path, NULL);
	pdx = fopen(pdx_path, "r");
	free(pdx_path);
	free(idx_path);
	if (!idx || !pdx || len <= 0) {
		free(idx);
		if (pdx) fclose(pdx);
		return 0;
	}
	/* the lines of JSearch.idx, kept whole so that a line number finds its entry */
	for (line = idx; line && *line; ) {
		char *nl = strchr(line, '\n');
		if (nlines == cap) lines = realloc(lines, (cap = cap ? cap * 2 : 4096) * sizeof(char *));
		lines[nlines++] = line;
		if (!nl) break;
		*nl = 0;
		line = nl + 1;
	}
	first = entries_of(q[0], lines, nlines, &ne);
	hits = malloc((ne + 1) * sizeof(int));
	for (i = 0; i < ne; i++)
		if (item_holds(pdx, q, len, &first[i], lines, nlines)) hits[nhits++] = first[i].item;
	free(first);
	free(lines);
	free(idx);
	fclose(pdx);
	return nhits;
}

JNIEXPORT jobjectArray JNICALL SD(getsearchresults)(JNIEnv *env, jclass cls, jint start, jstring jidx, jstring jdat)
{
	char *idx_path = jstr(env, jidx), *dat_path = jstr(env, jdat), *idx = read_all(idx_path, NULL), *line, *save = NULL;
	int n = nhits - start, i;
	jobjectArray arr;
	FILE *dat = fopen(dat_path, "rb");
	if (n < 0) n = 0;
	if (n > PAGE) n = PAGE;
	arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; i < n; i++) {
		jstring empty = (*env)->NewStringUTF(env, "");
		(*env)->SetObjectArrayElement(env, arr, i, empty);
		(*env)->DeleteLocalRef(env, empty);
	}
	if (idx && dat) {
		for (line = strtok_r(idx, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
			int item, length;
			long offset;
			if (sscanf(line, "%d\t%ld\t%d", &item, &offset, &length) != 3) continue;
			for (i = 0; i < n; i++) {
				if (hits[start + i] == item) {
					char *buf = malloc(length + 1);
					jchar *u = malloc((length + 1) * sizeof(jchar));
					int k = 0, j = 0;
					jstring s;
					fseek(dat, offset, SEEK_SET);
					length = (int)fread(buf, 1, length, dat);
					/* UTF-8 to UTF-16 (the rows hold BMP chars) */
					while (j < length) {
						unsigned char c = buf[j];
						if (c < 0x80) { u[k++] = c; j += 1; }
						else if ((c & 0xE0) == 0xC0) { u[k++] = ((c & 0x1F) << 6) | (buf[j + 1] & 0x3F); j += 2; }
						else { u[k++] = ((c & 0x0F) << 12) | ((buf[j + 1] & 0x3F) << 6) | (buf[j + 2] & 0x3F); j += 3; }
					}
					s = (*env)->NewString(env, u, k);
					(*env)->SetObjectArrayElement(env, arr, i, s);
					(*env)->DeleteLocalRef(env, s);
					free(buf);
					free(u);
				}
			}
		}
	}
	free(idx);
	if (dat) fclose(dat);
	free(idx_path);
	free(dat_path);
	return arr;
}
