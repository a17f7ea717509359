/*
 * Stand-in for Control iD's iDBio reader library (libcidbio), a device that can't be had here.
 * Only the functions that LeitorBiometricoControlID calls. The finger on the reader is the text of
 * the file named by CIDBIO_DEDO (no file: no finger). Templates are that text; equal text matches.
 * Build: gcc -shared -fPIC -o stubs/cidbio/libcidbio.so stubs/cidbio/cidbio.c
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SUCCESS 0
#define WARNING_ALREADY_INIT 1
#define ERROR_NO_DEVICE -2
#define ERROR_NULL_ARGUMENT -3
#define ERROR_INVALID_ARGUMENT -4
#define ERROR_MATCHING -11
#define ERROR_NO_FINGER_DETECTED -21
#define PARAMETROS 32
#define LARGURA 8
#define ALTURA 8

static int iniciado;
static char *parametros[PARAMETROS];

int CIDBIO_Init(void) {
    if (iniciado) return WARNING_ALREADY_INIT;
    iniciado = 1;
    return SUCCESS;
}

int CIDBIO_Terminate(void) {
    if (!iniciado) return ERROR_NO_DEVICE;
    iniciado = 0;
    return SUCCESS;
}

int CIDBIO_CancelCapture(void) {
    return iniciado ? SUCCESS : ERROR_NO_DEVICE;
}

int CIDBIO_CaptureImageAndTemplate(char **tpl, unsigned char **img, int *len, int *w, int *h) {
    if (!iniciado) return ERROR_NO_DEVICE;
    if (!tpl || !img || !len || !w || !h) return ERROR_NULL_ARGUMENT;
    const char *caminho = getenv("CIDBIO_DEDO");
    FILE *dedo = caminho ? fopen(caminho, "rb") : NULL;
    if (!dedo) return ERROR_NO_FINGER_DETECTED;
    fseek(dedo, 0, SEEK_END);
    long tamanho = ftell(dedo);
    rewind(dedo);
    *tpl = calloc(tamanho + 1, 1);
    size_t lidos = fread(*tpl, 1, tamanho, dedo);
    fclose(dedo);
    (*tpl)[lidos] = '\0';
    *w = LARGURA;
    *h = ALTURA;
    *len = LARGURA * ALTURA;
    *img = malloc(*len);
    for (int i = 0; i < *len; i++) (*img)[i] = (unsigned char) (*tpl)[i % (lidos ? lidos : 1)];
    return SUCCESS;
}

int CIDBIO_MatchTemplates(const char *tpl1, const char *tpl2, int *result) {
    if (!tpl1 || !tpl2 || !result) return ERROR_NULL_ARGUMENT;
    int iguais = strcmp(tpl1, tpl2) == 0;
    *result = iguais ? 100 : 0;
    return iguais ? SUCCESS : ERROR_MATCHING;
}

int CIDBIO_SetParameter(int param_id, const char *data) {
    if (!data) return ERROR_NULL_ARGUMENT;
    if (param_id < 0 || param_id >= PARAMETROS) return ERROR_INVALID_ARGUMENT;
    free(parametros[param_id]);
    parametros[param_id] = strdup(data);
    return SUCCESS;
}

int CIDBIO_GetParameter(int param_id, char **data) {
    if (!data) return ERROR_NULL_ARGUMENT;
    if (param_id < 0 || param_id >= PARAMETROS) return ERROR_INVALID_ARGUMENT;
    *data = strdup(parametros[param_id] ? parametros[param_id] : "0");
    return SUCCESS;
}

int CIDBIO_FreeByteArray(unsigned char *p) {
    free(p);
    return SUCCESS;
}

int CIDBIO_FreeString(char *p) {
    free(p);
    return SUCCESS;
}
