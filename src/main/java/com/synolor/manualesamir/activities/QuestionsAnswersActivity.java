/*
 * Shows one question and its possible answers, opened from a deep link whose host is the line and
 * whose path holds a two-digit year and a question number. onCreate checks connectivity, parses
 * the link, asks the web service for the question, then binds the views. The response builds an
 * AmirQuestion and reiniciarQuestion fills the answer list, storing each answer as the tag of its
 * row. Tapping rows toggles their selected state, and the resolve button compares selections with
 * each answer's correctness to show icons and the success or failure button.
 */
package com.synolor.manualesamir.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synolor.manualesamir.Constantes;
import com.synolor.manualesamir.R;
import com.synolor.manualesamir.entidades.AmirQuestion;
import com.synolor.manualesamir.tools.Herramientas;
import com.synolor.manualesamir.webservices.JSONWSREQUEST;
import com.synolor.manualesamir.webservices.SingletonRequestQueue;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsAnswersActivity extends ActivityBase {

	/**
	 * Gates the verbose and debug log calls; error and info logs are written regardless.
	 */
	private final static boolean D = true;
	private static final String TAG = "QAActivity";

	/**
	 * Parsed from the deep link; -1 is the "not found" value that makes onCreate close the screen.
	 */
	private String linea = null;
	private int anio = -1, pregunta = -1;

	/**
	 * Stays null until a successful response arrives, so the resolve button does nothing before
	 * then.
	 */
	private AmirQuestion amirQuestion=null;

	private Button botonResolver;
	private Button botonCorrecto;
	private Button botonIncorrecto;
	private ImageButton botonVolver;

	private TextView ui_topic;
	private TextView ui_description;
	private TextView ui_subject;
	private TextView ui_comment;
	private TextView ui_comment_title;
	private LinearLayout ui_answerContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preguntas_respuestas);
		// Without connectivity the web service cannot be reached, so the screen closes before
		// parsing anything.
		if(!isOnline()){
			Log.i(TAG,"Intent de preguntas y respuestas que llega con el dispositivo sin conectividad. Se informa y se cierra");
			Toast.makeText(this, R.string.amirref_needs_conectividad,Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		//RECUPERAMOS EL INTENT DE LANZAMIENTO
		Intent intent_received = getIntent();
		intent_received.getAction();
		Uri intent_data = intent_received.getData();
		
		//1 SE PROCESA EL INTENT
		try{
			//Solo se atiende el esquema de amir
			if(intent_data.getScheme().equals(Constantes.SCHEME_DEEPLINK_PREGUNTAS)) {
				//Host, es la linea de formación
				linea=intent_data.getHost();

				//El path, el año y la pregunta
				String path = intent_data.getPath();
				// getPath returns a leading slash, which would otherwise give an empty first
				// segment after split.
				if(path.startsWith("/")){
					path=path.substring(1);
				}

				// For example "/23/15" becomes "23/15", split into ["23","15"], giving anio 2023
				// and pregunta 15; with only one segment both stay -1.
				String[] paths = path.split("/");
				//El path tiene la forma yy/n, donde yy= año con dos cifras y n= número de pregunta
				if(paths.length>1){
					// Two-digit years are assumed to be in the 2000s.
					String year = "20"+paths[0];
					String pregunta = paths[1];
					this.anio=Integer.parseInt(year);
					this.pregunta=Integer.parseInt(pregunta);
				}
			}
		}catch(Exception e){
			// Null link data, a null scheme or path, or a non-numeric segment ends up here,
			// leaving at least one field empty or -1 so the check below closes the screen.
			Log.e(TAG,"Ha ocurrido un error tratando de parsear un DeepLink de preguntas-respuestas",e);
		}

		//Si no tenemos intent detectado o bien deepLink correspondiente, cerramos el activity enviando un toast fracaso
		if(TextUtils.isEmpty(linea) || anio<=0 || pregunta <=0){
			Log.i(TAG,"Lanzado intent de questionAnswers pero no hemos conseguido determinar linea, anio y pregunta. Se cierra activity con un toast de fracaso");
			Toast.makeText(this, R.string.amirref_fracaso,Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		//Realizamos petición
		requestPregunta();
		
		//Deteccion de los eventos de click
		botonVolver=findViewById(R.id.boton_volver_qa);
		// The back button just closes this screen.
		botonVolver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QuestionsAnswersActivity.this.finish();				
			}
		});
		
		// The request above is asynchronous; reiniciarQuestion uses the views bound here, so they
		// must be assigned before the response is handled.
		botonResolver=findViewById(R.id.boton_resolver);
		botonResolver.setOnClickListener(resolver);
		
		botonCorrecto=findViewById(R.id.boton_correcto);
		botonIncorrecto=findViewById(R.id.boton_incorrecto);
		
		// Result buttons stay hidden until the user resolves the question.
		botonCorrecto.setVisibility(View.GONE);
		botonIncorrecto.setVisibility(View.GONE);
		
		ui_topic    =findViewById(R.id.qa_topic);
		ui_subject   =findViewById(R.id.qa_subject);
		ui_comment   =findViewById(R.id.qa_comment);
		ui_comment_title   =findViewById(R.id.qa_comment_title);
		ui_description =findViewById(R.id.qa_description);
		ui_answerContainer = findViewById(R.id.qa_answer_container);
		
		// The explanatory comment is only revealed after resolving.
		ui_comment.setVisibility(View.GONE);
		ui_comment_title.setVisibility(View.GONE);
		
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Year and question are sent even when still -1, and the line only when non-empty.
		Bundle bundle = new Bundle();
		bundle.putString("item_name",this.getString(R.string.analytics_pagina_pregunta));
		if(!TextUtils.isEmpty(linea)) {
			bundle.putString("linea",linea);
		}
		bundle.putInt("año",anio);
		bundle.putInt("pregunta",pregunta);
		enviarEventoAnalytics("view_item",bundle);
	}

	/**
	 * Checks every answer row against its stored answer; the result is correct only if every
	 * correct answer is selected and no wrong one is. Example: A correct and B wrong with only B
	 * selected gives A highlighted as missed, a fail icon on B, and the failure button.
	 */
	private View.OnClickListener resolver = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// sin pregunta cargada (petición en curso, fallida o rechazada) no hay nada que resolver
			if(amirQuestion==null)
				return;
			
			boolean todoVaBien = true;
			//Se recorre cada respuesta para hacer un check y mostrar el acierto, el fallo o nada
			for(int i =0; i<ui_answerContainer.getChildCount();i++){
				
				// The container also holds plain separator views, which are skipped here.
				if(ui_answerContainer.getChildAt(i) instanceof RelativeLayout){
					RelativeLayout contenedor = (RelativeLayout) ui_answerContainer.getChildAt(i);
					ImageView icono = contenedor.findViewById(R.id.respuesta_item_icon);
					
					// Rows without an AmirAnswer tag or icon are ignored and do not affect the
					// result.
					if(icono != null && contenedor.getTag() instanceof AmirQuestion.AmirAnswer){
						AmirQuestion.AmirAnswer answer =  (AmirQuestion.AmirAnswer) contenedor.getTag();
						
						//si la respuesta es valida y estaba marcada
						if(answer.isCorrect() && contenedor.isSelected()){
							// Selected and correct: success icon.
							icono.setImageResource(R.drawable.ic_amir_respuesta_ok);
							icono.setVisibility(View.VISIBLE);	
							contenedor.setActivated(false);
							
						}
						//si la respuesta es valida y no estaba marcada
						else if(answer.isCorrect() && !contenedor.isSelected()){
							icono.setVisibility(View.GONE);
							// Activated marks a correct answer the user missed, with no icon.
							contenedor.setActivated(true);
							todoVaBien= false;
						}
						//esta marcada y era mala
						else if(!answer.isCorrect() && contenedor.isSelected()){
							// Selected but wrong: fail icon.
							icono.setImageResource(R.drawable.ic_amir_respuesta_ko);
							icono.setVisibility(View.VISIBLE);
							contenedor.setActivated(false);
							todoVaBien = false;
						}
						//No estaba marcada y era mala
						else if(!answer.isCorrect() && !contenedor.isSelected()){
							// Unselected wrong answers are left plain.
							icono.setVisibility(View.GONE);
							contenedor.setActivated(false);
						}
						
						
					}
				}
				
			}
			// The comment is shown only when the question has non-empty comment text.
			if(amirQuestion.getComment()!=null && ! amirQuestion.getComment().isEmpty()){
				ui_comment_title.setVisibility(View.VISIBLE);
				ui_comment.setVisibility(View.VISIBLE);
			}
			
			// Resolving hides its own button, so it cannot run twice until reiniciarQuestion shows
			// it again.
			botonResolver.setVisibility(View.GONE);
			if(todoVaBien)
				botonCorrecto.setVisibility(View.VISIBLE);
			else
				botonIncorrecto.setVisibility(View.VISIBLE);
			
		}
	};
	
	View.OnClickListener listenerClickRespuesta = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Selection state is the only record of the user's choice; the resolver reads it back
			// with isSelected.
			v.setSelected(!v.isSelected());
		}
	};	
	// Consulta de pregunta de tipo Manuales [POST]
	// Se consulta por línea, año y pregunta y se devuelve una
	public void requestPregunta(){
    	
    	if(D) Log.v(TAG,"Se procederá con la consulta de preguntas");
		if(!isOnline()){
			Log.i(TAG,"requestPregunta sin conectividad. Se informa y se cierra");
    		Toast.makeText(QuestionsAnswersActivity.this, R.string.amirref_needs_conectividad,Toast.LENGTH_LONG).show();
    		finish();
    		return;
    	}
        	// The request parameters go into a JSON object from the service descriptor and are
        	// then turned into a URL.
        	JSONWSREQUEST WebService = JSONWSREQUEST.WS_HANDBOOK_QUESTION; 
        	try{
        		JSONObject params = 	WebService.newJsonInstance();
        		params.put("flavourCode", linea);
        		params.put("year", anio);
        		params.put("question", pregunta);
    			
        		// Line, year and question travel in the URL built from params, not in the request
        		// body.
        		final String finalUrl = Constantes.WEBSERVICE_URL + Herramientas.buildRequestURL(params);
	    	    // POST with a null JSON body; results arrive in one of the two listeners below.
	    	    JsonObjectRequest aRequest = new JsonObjectRequest(Request.Method.POST , finalUrl , null , 
	    	    		new Response.Listener<JSONObject>() {
	    	                @Override
	    	                public void onResponse(JSONObject response) {
	    	                	// The progress dialog is closed first so it is dismissed whatever
	    	                	// the parsing outcome.
	    	                	stopProcesandoModal();
	    	                	
	    	                	if(D) Log.d(TAG,"Recibida respuesta del servicio "+WebService.getNombreServicio()+": "+response.toString());            	
	    	                	try{
	    	                		boolean exito = response.getBoolean("exito");
	    	                		// A missing msg yields an empty toast text when exito is
	    	                		// false.
	    	                		String msg = response.has("msg")? response.getString("msg"):"";
	    	                		
	    	                		if(exito){
	    	                			JSONObject result = response.getJSONObject("result");
	    	                			JSONObject handbookQuestion=  result.getJSONObject("handbookQuestion");
	    	                			//TODO No la uso por el momento
	    	                			response.getLong("time");
	    	                		
	    	                			// Any missing key such as result, handbookQuestion or time
	    	                			// throws before this point and falls into the catch below
	    	                			// with a generic error toast.
	    	                			amirQuestion = new AmirQuestion(handbookQuestion);
	    	                			
	    	                			//Hacemos una reinicialización y cargamos esta pregunta
	    	                			reiniciarQuestion();
	    	                		}else{
	    	                			// On a service-side failure the server's own message is
	    	                			// shown and the screen stays open without a question.
	    	                			Toast.makeText(QuestionsAnswersActivity.this, msg,Toast.LENGTH_LONG).show();
	    	                		}
	    	                		
	    	                	}catch (Exception e){
	    	                		Log.e(TAG,"Error al parsear o tratar la respuesta del servicio "+WebService.getNombreServicio()+". Respuesta: "+response.toString(),e);
	    	                		Toast.makeText(QuestionsAnswersActivity.this, WebService.getMsgError(),Toast.LENGTH_LONG).show();
	    	                	} 
	    	                }
	    	            }, new Response.ErrorListener() {
	    					@Override
	    	                public void onErrorResponse(VolleyError error) {
	    	                	// Network, timeout or HTTP errors end here; the progress dialog is
	    	                	// closed and a generic error is shown.
	    	                	Log.e(TAG,"Error en el procesado del servicio "+WebService.getNombreServicio(),error);
	    	                	stopProcesandoModal();
	    	                	Toast.makeText(QuestionsAnswersActivity.this, WebService.getMsgError(),Toast.LENGTH_LONG).show();
	    	                }
	    	            }){
	    	            /**
	    	             * Passing some request headers
	    	             */
	    	            @Override
	    	            public Map<String, String> getHeaders() throws AuthFailureError {
	    	                // Headers for every attempt, including Basic authentication.
	    	                HashMap<String, String> headers = new HashMap<String, String>();
	    	                headers.put("Content-Type", "application/x-www-form-urlencoded");
	    	                headers.put("Cache-Control", "no-cache");
	    	                String authString = "<USERNAME>"+":"+"<PASSWORD>";
	    	                // NO_WRAP keeps the encoded value on one line, as an HTTP header
	    	                // requires.
	    	                String base64 = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
	    	                headers.put("Authorization", "Basic "+base64);
	    	                return headers;
	    	            }
	    	            @Override
	    	            protected Map<String, String> getParams() throws AuthFailureError {
	    	                // No form parameters are sent; everything is in the URL.
	    	                Map<String, String> params = new HashMap<>();
	    	                return params;
	    	            }
	    	        };

					// Shown before enqueuing; each listener and each catch below closes it.
					showProcesandoModal(getString(R.string.progress_dialog));
					
					// Constantes.VOLLEY_TIMEOUT_WS per attempt, one retry, and a backoff
					// multiplier of 1.0 so the retry keeps the same timeout.
					aRequest.setRetryPolicy(new DefaultRetryPolicy(Constantes.VOLLEY_TIMEOUT_WS,1,1.0f));
	    	        
	    			// Access the RequestQueue through your singleton class.
	    			SingletonRequestQueue.getInstance(this).addToRequestQueue(aRequest);
	    } catch (JSONException e) {
	    		// Thrown while putting params; the request is never enqueued.
	    		Log.e(TAG,"Error al añadir o leer parámetros en el servicio "+WebService.getNombreServicio(),e);
	    		Toast.makeText(this, WebService.getMsgError(),Toast.LENGTH_LONG).show();
	    		stopProcesandoModal();
	    } catch (Exception e) {
    		Log.e(TAG,"Error general en el servicio "+WebService.getNombreServicio(),e);
    		Toast.makeText(this, WebService.getMsgError(),Toast.LENGTH_LONG).show();
    		stopProcesandoModal();
	    }
    }
	
	/**
	 * Resets the screen to its unresolved state and rebuilds the answer rows from amirQuestion, so
	 * it can be called again for a new question.
	 */
	private void reiniciarQuestion(){
		if(D) Log.v(TAG,"Reiniciando la pregunta cargada");
		
		//Se resetea el estado de la vista por si se ha interactuado con ella antes.
		botonCorrecto.setVisibility(View.GONE);
		botonIncorrecto.setVisibility(View.GONE);
		botonResolver.setVisibility(View.VISIBLE);
		
		ui_topic.setText("");
		ui_subject.setText("");
		ui_comment.setText("");
		ui_comment.setVisibility(View.GONE);
		ui_comment_title.setVisibility(View.GONE);
		
		// Clearing first prevents rows from a previous load from piling up.
		ui_answerContainer.removeAllViews();
		
		if(amirQuestion==null){
			//TODO: Gestionar esto de forma más sofisticada
			Toast.makeText(QuestionsAnswersActivity.this, R.string.amirref_fracaso,Toast.LENGTH_LONG).show();
		}
		
		//Se recorren los datos y se rellena la interfaz
		ui_topic.setText(amirQuestion.getTopic());
		ui_subject.setText(amirQuestion.getSubject());
		ui_description.setText(amirQuestion.getDescription());
		ui_comment.setText(amirQuestion.getComment());
		
		LayoutInflater inflater=getLayoutInflater();
		
		//Se añade cada respuesta al contenedor, separadas por una línea
		boolean primero = true;
		// A separator is added before every answer except the first, so separators sit only
		// between rows.
		for(AmirQuestion.AmirAnswer answer :amirQuestion.getAnswers()){
			if(primero)
				primero=false;
			else{
		        View separator = new View(QuestionsAnswersActivity.this);
		        // Full width, one pixel tall.
		        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		        // Context.getColor exists only from API 23; older devices use the Resources
		        // variant.
		        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
		        	separator.setBackgroundColor(getResources().getColor(R.color.color_respuesta_separator));	
		        }else{
		        	separator.setBackgroundColor(getColor(R.color.color_respuesta_separator));
		        }
		        ui_answerContainer.addView(separator);
			}
	       
			// attachToRoot is false so the root is returned as the RelativeLayout with container
			// layout params, and it is added explicitly below.
			RelativeLayout answerLayout =(RelativeLayout) inflater.inflate(R.layout.respuesta_list_item, ui_answerContainer,false);
			
			//Se obtienen las referencias a los componentes de la UI
			TextView ui_answer_description= answerLayout.findViewById(R.id.respuesta_item_text);
			ImageView ui_answer_icon = answerLayout.findViewById(R.id.respuesta_item_icon);
			//Por defecto el icono esta oculto
			ui_answer_icon.setVisibility(View.GONE);
			//Se carga la descripcion
			ui_answer_description.setText(answer.getDescription());
			
			//Se guarda la respuesta como tag
			answerLayout.setTag(answer);
			
			//Defecto, el elemento no esta seleccionado
			answerLayout.setSelected(false);
			answerLayout.setActivated(false);
			
			//se añade el elemento al container
			ui_answerContainer.addView(answerLayout);
			// Each row toggles its own selected state when tapped.
			answerLayout.setOnClickListener(listenerClickRespuesta);
		}
	}
	

}
