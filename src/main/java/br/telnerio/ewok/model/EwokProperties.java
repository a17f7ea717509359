/*
 * Keeps the application settings in a java.util.Properties loaded from ewok.properties in the
 * working directory, and creates that file empty when it is absent. The constructor first fills a
 * map of defaults, then carregarProperties loads the file and writes back any default key missing
 * from it, so after construction the file holds at least those keys. From then on the getters and
 * setters touch only the in-memory Properties, and changes reach disk only when salvaProperties is
 * called. Grouped keys are built as group plus "." plus key.
 */
package br.telnerio.ewok.model;

import br.telnerio.ewok.EwokApplication;
import br.telnerio.ewok.app.exceptions.EwokMensagemUsuarioException;
import br.telnerio.ewok.app.exceptions.EwokRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.StringDecoder;

public class EwokProperties {

    private static final Logger LOG = LoggerFactory.getLogger(EwokApplication.class);
    public static final String EWOK_PORTA = "ewok.porta";
    /** Origens, separadas por vírgula, que o navegador deixa chamar o Ewok; "*" deixa todas. */
    public static final String EWOK_ORIGENS = "ewok.origens";

    /**
     * Defaulted to "0" by the constructor, so a new file gets this key with value zero.
     */
    public static final String IMPRESSAO_SIZE = "impressora.size";
    /**
     * These suffixes are combined with a group through SEPARADOR_GRUPO, e.g. group "impressora1"
     * with IMPRESSAO_LINHAS gives the key "impressora1.linhas".
     */
    public static final String IMPRESSAO_ID = "id";
    public static final String IMPRESSAO_MODELO = "modelo";
    public static final String IMPRESSAO_DISPOSITIVO = "dispositivo";
    public static final String IMPRESSAO_ENCODE = "encode";
    public static final String IMPRESSAO_REMOVER_ACENTOS = "remover_acentos";
    public static final String IMPRESSAO_LINHAS = "linhas";
    public static final String IMPRESSAO_ESPACO_LINHAS = "espaco_linhas";
    public static final String CAMINHO_EXPORTACAO_BALANCA = "caminho_exportacao_balanca";
    public static final String SEPARADOR_GRUPO = ".";

    /**
     * Defaults only: read once while loading, never by the getters.
     */
    private final Map<String, String> map = new HashMap<>();

    private Properties properties;

    /**
     * The defaults must be in map before carregarProperties runs, because loading copies the
     * missing ones from it; port 26731 and origin "*" apply when the file lacks them.
     */
    public EwokProperties() {
        this.map.put(IMPRESSAO_SIZE, "0");
        this.map.put(EWOK_PORTA, "26731");
        this.map.put(EWOK_ORIGENS, "*");
        carregarProperties();
    }

    private void carregarProperties() {
        File file = new File("ewok.properties");
        // A failure to create the file, including createNewFile returning false, is wrapped in
        // EwokRuntimeException, so construction stops instead of going on without a file.
        if (!file.exists()) {
            try {
                boolean isCreated = file.createNewFile();
                if (!isCreated) {
                    throw new EwokMensagemUsuarioException("Não foi possível criar o arquivo ewok.properties.");
                }
            } catch (IOException | EwokMensagemUsuarioException e) {
                throw new EwokRuntimeException(e);
            }
        }
        LOG.info(StringDecoder.decodeReversed(""), file.getAbsolutePath());
        this.properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            this.properties.load(in);
        } catch (IOException e) {
            throw new EwokRuntimeException(e);
        }
        // adiciona os valores padrão que faltam no arquivo
        boolean save = false;
        // Values already in the file win over defaults, and the file is rewritten only if a
        // default was added; e.g. a file with just ewok.porta=8080 gains impressora.size and
        // ewok.origens and is saved.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (this.properties.getProperty(entry.getKey()) == null) {
                this.properties.setProperty(entry.getKey(), entry.getValue());
                save = true;
            }
        }

        if (save) {
            salvaProperties();
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public String getProperty(String key)
    {
        return this.properties.getProperty(key);
    }

    public String getPropertyGroup(String group, String key)
    {
        return this.properties.getProperty(group + SEPARADOR_GRUPO + key);
    }

    public void setProperty(String key, String value)
    {
        this.properties.setProperty(key, value);
    }

    public void setPropertyGroup(String group, String key, String value)
    {
        this.properties.setProperty(group + SEPARADOR_GRUPO + key, value);
    }

    /**
     * Checks the exact key; for a grouped key pass group plus "." plus key.
     */
    public boolean isExist(String key)
    {
        return this.properties.containsKey(key);
    }

    public void remove(String key)
    {
        this.properties.remove(key);
    }

    /**
     * Overwrites ewok.properties in the working directory with every current entry; store always
     * writes a timestamp comment line, and the null argument adds no other comment.
     */
    public void salvaProperties() {
        try (FileOutputStream out = new FileOutputStream("ewok.properties")) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new EwokRuntimeException(e);
        }
    }

}
