/*
 * Stand-in for the native engine's XML library (liblitexml_linux.so), which is not part of this
 * repository. It reads just what the stand-in engine in JSPAgent.c needs: the texts of the
 * <tag>...</tag> elements of a file.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/*
 * Puts into texts (at most max of them, each to be freed by the caller) the texts of the
 * <tag>...</tag> elements of file, in order. Returns how many, or -1 when file can't be read.
 */
int litexml_texts(const char *file, const char *tag, char **texts, int max)
{
	FILE *f = fopen(file, "rb");
	if (f == NULL) {
		return -1;
	}
	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *xml = malloc(size + 1);
	size_t got = fread(xml, 1, size, f);
	fclose(f);
	xml[got] = '\0';

	char open[128], close[128];
	snprintf(open, sizeof open, "<%s>", tag);
	snprintf(close, sizeof close, "</%s>", tag);
	int count = 0;
	char *p = xml;
	while (count < max && (p = strstr(p, open)) != NULL) {
		p += strlen(open);
		char *end = strstr(p, close);
		if (end == NULL) {
			break;
		}
		texts[count++] = strndup(p, end - p);
		p = end + strlen(close);
	}
	free(xml);
	return count;
}
