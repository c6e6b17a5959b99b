/*
 * Wraps Android's TextToSpeech engine and keeps a status code that the engine's asynchronous init
 * callback and setLanguage update. One constructor records only an init failure. The other applies
 * language, rate and pitch once init succeeds, then speaks its text at once. The other methods
 * forward to the engine, and the boolean ones turn an ERROR result into false.
 */
package com.valteza.app;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;

import java.util.Locale;

/*
status 回傳狀態-2無效，-1未初始化，1為一切正常
 */
public class onTextToSpeech
{
	private TextToSpeech textToSpeech;
	
	/**
	 * Stays 0 until the init callback or setLanguage changes it, so a read right after
	 * construction may return 0.
	 */
	private int status = 0;

	public onTextToSpeech(Context context)
	{
		textToSpeech = new TextToSpeech(context, new OnInitListener()
		{
			@Override
			public void onInit(int status)
			{
				if (status != TextToSpeech.SUCCESS)
				{
					// A successful init leaves status at 0 until setLanguage is called.
					onTextToSpeech.this.status=-1;
				}
			}
		});
	}
	
	public onTextToSpeech(Context context,final String language,final String text,final float SpeechRate,final float Pitch)
	{
		 textToSpeech = new TextToSpeech(context, new OnInitListener()
		 {
			 @Override
			 public void onInit(int status)
			 {
				 if (status == TextToSpeech.SUCCESS)
				 {
					 // The string becomes the Locale language code, for example "en".
					 int result=textToSpeech.setLanguage(new Locale(language));

					 if (result == TextToSpeech.LANG_MISSING_DATA
							 || result == TextToSpeech.LANG_NOT_SUPPORTED)
					 {
						 onTextToSpeech.this.status=-2;
					 }
					 else
					 {
						 onTextToSpeech.this.status=1;
						 textToSpeech.setSpeechRate(SpeechRate);
						 textToSpeech.setPitch(Pitch);
						 // QUEUE_FLUSH drops any queued speech before this text starts.
						 textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
					 }
				 }
				 else
				 {
					 onTextToSpeech.this.status=-1;
				 }
			 }
		 });
	}

	public int getstatus(){return status;}
	
	//queueMode  TextToSpeech.QUEUE_FLUSH(0)  TextToSpeech.QUEUE_ADD(1)
	public boolean speak(String utterance,int queueMode)
	{
		if(textToSpeech.speak(utterance, queueMode, null)==TextToSpeech.ERROR)
		{
			return false;
		}
		return true;
	}

	public boolean synthesizeToFile(String utterance,String outputFile)
	{
		return textToSpeech.synthesizeToFile(utterance, null, outputFile) != TextToSpeech.ERROR;
	}
	
	public void setLanguage(String LocaleLanguage)
	{
		int result=textToSpeech.setLanguage(new Locale((LocaleLanguage)));
		// Any other result, including a supported variant of the language, sets status to 1.
		if (result == TextToSpeech.LANG_MISSING_DATA
				|| result == TextToSpeech.LANG_NOT_SUPPORTED)
		{
			status = -2;
		}
		else
		{
			status = 1;
		}
	}
	
	public void setSpeechRate(float SpeechRate)
	{
		textToSpeech.setSpeechRate(SpeechRate); 
	}

	public void setPitch(float Pitch)
	{
		textToSpeech.setPitch(Pitch);
	}

	public boolean isSpeaking()
	{
		return textToSpeech.isSpeaking();
	}
	
	public void shutdown()
	{
		textToSpeech.shutdown();
	}

	public boolean stop()
	{
		return textToSpeech.stop() != TextToSpeech.ERROR;
	}
}
