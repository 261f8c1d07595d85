package com.renvilia.renvilia.model;

import com.google.firebase.firestore.DocumentReference;

/**
 * Documento di Utenti. Il costruttore senza argomenti serve al toObject di Firestore, che
 * riempie i campi con i nomi del documento; l'ID del documento si copia a parte con setID.
 * Ruolo, Fornitore, Mediatore e Gruppo sono riferimenti, null se assenti.
 */
public class utenti_model {
    public String ID = "";
    private String Nome;
    private String Cognome;
    private String Email;
    private String Nome_Societa;
    private String Indirizzo_Societa;
    private DocumentReference Ruolo;
    private DocumentReference Fornitore;
    private DocumentReference Mediatore;
    private DocumentReference Gruppo;

    public utenti_model() {
    }

    public void setID(String ID) { this.ID = ID; }

    public String getNome() { return Nome; }

    public String getCognome() { return Cognome; }

    public String getEmail() { return Email; }

    public String getNome_Societa() { return Nome_Societa; }

    public String getIndirizzo_Societa() { return Indirizzo_Societa; }

    public DocumentReference getRuolo() { return Ruolo; }

    public DocumentReference getFornitore() { return Fornitore; }

    public DocumentReference getMediatore() { return Mediatore; }

    public DocumentReference getGruppo() { return Gruppo; }
}
