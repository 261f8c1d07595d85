/*
 * Shows each customer order as one row of a list, reusing row views as the list scrolls. getView
 * inflates the row layout given to the constructor only when no recycled view is offered. It
 * caches the row's child views in a ViewHolder kept as the view's tag, then fills them from the
 * order at that position: customer heading, baggage block, pickup and return lines, status text
 * and colour, and a service icon. Most text and colour choices are delegated to the helper classes
 * imported from classi. The same list reference is passed to ArrayAdapter and kept in elenco, and
 * getView reads it by index.
 */
package com.renvilia.renvilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvilia.renvilia.R;
import com.renvilia.renvilia.classi.ColoriStato;
import com.renvilia.renvilia.classi.IconaServizio;
import com.renvilia.renvilia.classi.IntestazioneCliente;
import com.renvilia.renvilia.classi.ServizioDiretto;
import com.renvilia.renvilia.classi.VistaBagagli;
import com.renvilia.renvilia.model.ordini_clienti_model;

import java.util.ArrayList;

public class AdapterOrdini extends ArrayAdapter<ordini_clienti_model> {
    private LayoutInflater inflater;
    /**
     * Layout resource id inflated for each new row; it must contain every id that getView looks
     * up.
     */
    private int Resource;
    private ArrayList<ordini_clienti_model> elenco;

    Context context;

    public AdapterOrdini(Context context, int resource, ArrayList<ordini_clienti_model> elenco) {
        super(context,resource,elenco);
        this.context = context;
        this.Resource = resource;
        this.elenco = elenco;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        // Inflating only when no view is offered lets rows that scrolled off be reused, and the
        // findViewById lookups below run once per row view instead of once per bind.
        if (convertView == null){
            convertView = inflater.inflate(Resource,null);

            holder = new ViewHolder();
            holder.txtNomeCognomeCliente = convertView.findViewById(R.id.txtNomeCognomeCliente);
            holder.bagagli = convertView.findViewById(R.id.bagagliCard);

            holder.txtDatiRitiro = convertView.findViewById(R.id.txtDatiRitiro);
            holder.txtDatiRiconsegna = convertView.findViewById(R.id.txtDatiRiconsegna);
            holder.txtStatoOrdine = convertView.findViewById(R.id.txtStatoOrdine);
            holder.imgTipoServizio = convertView.findViewById(R.id.imgTipoServizio);

            convertView.setTag(holder);

        }else {

            // A recycled row always carries a holder, because every row inflated above gets one
            // through setTag before it is returned.
            holder = (ViewHolder) convertView.getTag();

        }


        String NomeCognome = elenco.get(position).getNomeCognomeCliente();
        String Stato = elenco.get(position).getDescrizione_Stato_Ordine();

        holder.txtNomeCognomeCliente.setText(IntestazioneCliente.testo(NomeCognome, elenco.get(position).getEmailCliente()));



        VistaBagagli.mostra(holder.bagagli, elenco.get(position));


        // Each line is date, one space, time, four spaces, then address, e.g. "D T    A"; a null
        // field is concatenated as the text "null".
        String DatiRitiro = elenco.get(position).getData_Ritiro() + " " + elenco.get(position).getOra_Ritiro() + "    " + elenco.get(position).getIndirizzo_Ritiro();
        String DatiRiconsegna = elenco.get(position).getData_Riconsegna() + " " + elenco.get(position).getOra_Riconsegna() + "    " + elenco.get(position).getIndirizzo_Riconsegna();


        holder.txtDatiRitiro.setText(DatiRitiro);
        holder.txtDatiRiconsegna.setText(DatiRiconsegna);
        // The status text is combined with the order's direct-service value by ServizioDiretto,
        // while its colour comes separately from the order's colour field.
        holder.txtStatoOrdine.setText(ServizioDiretto.conEtichetta(Stato,
                elenco.get(position).getServizio_Diretto()));
        holder.txtStatoOrdine.setTextColor(ColoriStato.colore(elenco.get(position).getColore_Stato_Ordine()));



        // The result is an Integer so that null can mean no icon is known for this service type.
        Integer icona = IconaServizio.per(elenco.get(position).getTipoServizio());




        // Both branches set an image, so a recycled row never keeps the icon of the order it
        // showed before; unknown types fall back to icona_bag.
        if (icona != null){
            holder.imgTipoServizio.setImageResource(icona);
        }else {
            holder.imgTipoServizio.setImageResource(R.drawable.icona_bag);

        }






        return convertView;
    }


    /**
     * Filled once per inflated row and then reused on every later bind of that row.
     */
    private class ViewHolder {
        TextView txtNomeCognomeCliente;
        TextView txtDatiRitiro;
        TextView txtDatiRiconsegna;
        TextView txtStatoOrdine;
        View bagagli;
        ImageView imgTipoServizio;

    }






}
